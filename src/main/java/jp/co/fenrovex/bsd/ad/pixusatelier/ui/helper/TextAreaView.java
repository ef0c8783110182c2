/*
 * Holds one rectangular text area for printing and draws its text either onto the screen in onDraw
 * or onto an offscreen bitmap in renderToBitmap. Areas come from an XML layout via loadTextAreas,
 * or from a Parcel as a TextAreaParam, and getParam snapshots a view back into one. Both drawing
 * paths follow the same steps: translate and rotate the canvas for the text direction, take the x
 * anchor from computeHorizontalOffset and the first baseline from computeVerticalOffset, then step
 * each line down by the font's top-to-bottom height. Font sizes are in points, and toPixels turns
 * them into pixels from the device dpi and a scale.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;
import android.view.View;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;

import org.xmlpull.v1.XmlPullParser;

/**
 * 印刷テキスト情報保持ビュー.
 *
 * テキストデータと、そのレイアウトを保持する.
 *
 */
public class TextAreaView extends View {

	/**
	 * A parcelable snapshot of one area. The rectangle is fixed when it is built, while the text
	 * and style start at defaults and are filled by copyFrom.
	 */
	public static class TextAreaParam implements Parcelable {

		public final int paramX;
		public final int paramY;
		public final int paramW;
		public final int paramH;

		private String text;
		private int fontId;
		private int color;
		private int textSize;
		private VerticalAlign alignV;
		private HorizontalAlign alignH;
		private TextDirection dir;
		private boolean linkedToView;

		//コンストラクター
		private TextAreaParam(int x, int y, int w, int h, VerticalAlign a, HorizontalAlign b, TextDirection dir) {
			// Starts with empty text, opaque black, size 10 and the link flag off; only
			// loadTextAreas and getParam build instances this way.
			this.paramX = x;
			this.paramY = y;
			this.paramW = w;
			this.paramH = h;
			text = "";
			fontId = 0;
			color = 0xFF000000;
			textSize = 10;
			alignV = a;
			alignH = b;
			this.dir = dir;
			linkedToView = false;
		}

		//コンストラクター
		private TextAreaParam(Parcel srcParcel) {
			// Fields must be read in exactly the order writeToParcel writes them, because a Parcel
			// carries no field names.
			paramX = srcParcel.readInt();
			paramY = srcParcel.readInt();
			paramW = srcParcel.readInt();
			paramH = srcParcel.readInt();
			text = srcParcel.readString();
			fontId = srcParcel.readInt();
			color = srcParcel.readInt();
			textSize = srcParcel.readInt();
			alignV = VerticalAlign.fromValue(srcParcel.readInt());
			alignH = HorizontalAlign.fromValue(srcParcel.readInt());
			// Direction travels as its ordinal, so reordering the enum constants changes what
			// parcelled values mean. The alignments travel as value codes, and unknown codes fall
			// back to the centre constants.
			dir = TextDirection.values()[srcParcel.readInt()];
			// readBooleanArray fills a caller-supplied array whose length must match the written
			// one, which is one element here.
			boolean[] srcArray = {false};
			srcParcel.readBooleanArray(srcArray);
			linkedToView = srcArray[0];
		}

		//テキストエリアからデータをコピーする
		private TextAreaParam copyFrom(TextAreaView view) {
			//文字列
			text = view.getText();
			//フォントID
			fontId = view.getFontId();
			//文字色
			color = view.getColor();
			//文字サイズ
			textSize = view.getTextSize();
			//垂直方向アライメント
			alignV = view.getAlignV();
			//水平方向アライメント
			alignH = view.getAlignH();
			//テキスト方向
			dir = view.getDir();
			//テキストビューとのリンクON
			linkedToView = true;

			// The link flag makes a view rebuilt from this snapshot call setFrameVisible(false),
			// which drops the frame unless the text is empty.
			return this;
		}

		/**
		 * @param newFontId 設定する fontId
		 */
		public void setFontId(int newFontId) {
			fontId = newFontId;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(paramX);
			dest.writeInt(paramY);
			dest.writeInt(paramW);
			dest.writeInt(paramH);
			dest.writeString(text);
			dest.writeInt(fontId);
			dest.writeInt(color);
			dest.writeInt(textSize);
			dest.writeInt(alignV.value);
			dest.writeInt(alignH.value);
			dest.writeInt(dir.ordinal());
			// The flag is written as a one-element array to pair with readBooleanArray in the
			// Parcel constructor.
			boolean[] writeArray = {linkedToView};
			dest.writeBooleanArray(writeArray);
		}

		/**
		 * Parcelable requires this public static CREATOR so the framework can rebuild instances
		 * through the Parcel constructor.
		 */
		public static final Parcelable.Creator<TextAreaParam> CREATOR
			= new Parcelable.Creator<TextAreaParam>() {
			public TextAreaParam createFromParcel(Parcel in) {
				return new TextAreaParam(in);
			}

			public TextAreaParam[] newArray(int size) {
				return new TextAreaParam[size];
			}
		};
	}

	/** フォント描画方向定義. */
	public static enum TextDirection {

		/** 正位置. */
		DIR_0(0f, "Regulatr"),

		/** 90度. */
		DIR_90(90f, "R90"),

		/** 180度. */
		DIR_180(180f, "180"),

		/** 270度. */
		DIR_270(270f, "L90");

		/**
		 * The angle passed to Canvas.rotate; positive angles turn clockwise on Android.
		 */
		private final float degrees;
		private String label;

		/** コンストラクタ. */
		TextDirection(float degrees, String label) {
			this.degrees = degrees;
			this.label = label;
		}

		/**
		 * Compares labels ignoring case, so "r90" gives DIR_90. A null or unknown label falls back
		 * to DIR_0.
		 */
		public static TextDirection fromLabel(String label) {
			for(TextDirection dir:TextDirection.values()) {
				if (dir.label.equalsIgnoreCase(label)) {
					return dir;
				}
			}
			return TextDirection.DIR_0;
		}
	}

	/** 文字の表示に使う、垂直方向アライメント値定義. */
	public static enum VerticalAlign {
		TOP(0),
		CENTER_V(1),
		BOTTOM(2);

		public final int value;

		/** コンストラクタ. */
		private VerticalAlign(int alignValue) {
			this.value = alignValue;
		}

		/**
		 * Looks a constant up by the numeric code used in parcels; an unrecognised code yields
		 * CENTER_V rather than throwing.
		 */
		public static VerticalAlign fromValue(int alignValue) {
			for(VerticalAlign vAlign:VerticalAlign.values()) {
				if (vAlign.value == alignValue) { return vAlign; }
			}
			return CENTER_V;
		}
	}

	/** 文字の表示に使う、水平方向アライメント値定義. */
	public static enum HorizontalAlign {
		LEFT(0, Align.LEFT),
		CENTER_H(1, Align.CENTER),
		RIGHT(2, Align.RIGHT);

		public final int value;

		/**
		 * Makes the x given to drawText the line's left edge, centre or right edge, matching what
		 * computeHorizontalOffset returns.
		 */
		public final Align paintAlign;

		/** コンストラクタ. */
		private HorizontalAlign(int alignValue, Align align) {
			this.value = alignValue;
			paintAlign = align;
		}

		/**
		 * An unrecognised code yields CENTER_H.
		 */
		public static HorizontalAlign fromValue(int alignValue) {
			for(HorizontalAlign hAlign:HorizontalAlign.values()) {
				if (hAlign.value == alignValue) { return hAlign; }
			}
			return CENTER_H;
		}
	}

	/** テキストエリアの位置定義. */
	public enum TextAlignment {
		UPPERLEFT(VerticalAlign.TOP, HorizontalAlign.LEFT),
		TOP(VerticalAlign.TOP, HorizontalAlign.CENTER_H),
		UPPERRIGHT(VerticalAlign.TOP, HorizontalAlign.RIGHT),
		LEFT(VerticalAlign.CENTER_V, HorizontalAlign.LEFT),
		CENTER(VerticalAlign.CENTER_V, HorizontalAlign.CENTER_H),
		RIGHT(VerticalAlign.CENTER_V, HorizontalAlign.RIGHT),
		LOWERLEFT(VerticalAlign.BOTTOM, HorizontalAlign.LEFT),
		BOTTOM(VerticalAlign.BOTTOM, HorizontalAlign.CENTER_H),
		LOWERRIGHT(VerticalAlign.BOTTOM, HorizontalAlign.RIGHT);

		public final VerticalAlign vertical;
		public final HorizontalAlign horizontal;

		private TextAlignment(VerticalAlign vertical, HorizontalAlign horizontal) {
			this.vertical = vertical;
			this.horizontal = horizontal;
		}

		/**
		 * Compares against the constant name ignoring case, so "lowerRight" gives LOWERRIGHT.
		 * Anything else, including null, gives CENTER.
		 */
		public static TextAlignment fromName(String name) {
			for(TextAlignment pos: TextAlignment.values()) {
				if (pos.toString().equalsIgnoreCase(name)) {
					return pos;
				}
			}
			return TextAlignment.CENTER;
		}
	}

	//端末のDPI
	private int dpi;

	//出力ワークのX方向スケール値
	private float scaleX;

	//出力ワークのY方向スケール値
	private float scaleY;

	//テキストエリアのx座標値
	private int paramX;

	//テキストエリアのy座標値
	private int paramY;

	//テキストエリアの幅
	private int paramW;

	//テキストエリアの高さ
	private int paramH;

	//入力された文字列
	private String text;

	//テキスト分割後の文字列（複数行に成形）
	private String[] lines;

	//テキストフォントID
	private int fontId;

	//テキストフォント
	private Typeface typeface;

	//テキスト色
	private int color;

	//フォントサイズ
	private int textSize;

	//垂直配置
	private VerticalAlign alignV;

	//水平位置
	private HorizontalAlign alignH;


	//テキストの表示に使うPaint
	private Paint paint;

	//テキストエリアの回転
	private TextDirection dir;

	//テキスト描画用オフセット(X)
	private float shiftX;

	//テキスト描画用オフセット(Y)
	private float shiftY;

	//テキストエリア原点座標(X)
	private float textOriginX;

	//テキストエリア原点座標(Y)
	private float textOriginY;


	/** コンストラクタ. */
	public TextAreaView(Context context, TextAreaParam areaParam, int deviceDpi, float xScale, float yScale) {
		super(context);

		// With a null areaParam nothing is set, and every field keeps its Java default.
		if (areaParam != null) {
			//データをコピー
			paramX = areaParam.paramX;
			paramY = areaParam.paramY;
			paramW = areaParam.paramW;
			paramH = areaParam.paramH;
			text = areaParam.text;
			fontId = areaParam.fontId;
			color = areaParam.color;
			textSize = areaParam.textSize;
			alignV = areaParam.alignV;
			alignH = areaParam.alignH;
			dir = areaParam.dir;

			// 回転ごとに描画原点(shiftX, shiftY)と回転後の幅・高さ(textOriginX, textOriginY)を決める
			switch(dir) {
			case DIR_0: //regular position
				shiftX = 0;
				shiftY = 0;
				textOriginX = paramW * xScale;
				textOriginY = paramH * yScale;
				break;

			case DIR_90: //rotate 90
				// For 90 degrees the origin moves to the top-right corner, and the text's x axis
				// then runs down the area. For example, a 300x40 area at scale 1 gives shiftX 300
				// and a text box 40 wide and 300 tall.
				shiftX = paramW * xScale;
				shiftY = 0;
				textOriginX = paramH * yScale;
				textOriginY = paramW * xScale;
				break;

			case DIR_180: //rotate 180
				shiftX = paramW * xScale;
				shiftY = paramH * yScale;
				textOriginX = paramW * xScale;
				textOriginY = paramH * yScale;
				break;

			case DIR_270: //rotate 270
				shiftX = 0;
				// For 270 degrees the origin moves to the bottom-left corner, and the text's x
				// axis runs up the area.
				shiftY = paramH * yScale;
				textOriginX = paramH * yScale;
				textOriginY = paramW * xScale;
				break;

			default: //regular
				shiftX = 0;
				shiftY = 0;
				textOriginX = paramW * xScale;
				textOriginY = paramH * yScale;
				break;
			}

			dpi = deviceDpi;
			scaleX = xScale;
			scaleY = yScale;

			//改行文字で文字列を分割
			String delimiter = System.getProperty("line.separator");
			// split treats the separator as a regular expression and drops trailing empty strings.
			// An empty text still yields one empty line.
			lines = text.split(delimiter);

			typeface = Typeface.DEFAULT;

			// 文字表示に使うPaintを初期化
			paint = new Paint();
			paint.setAntiAlias(true);
			// Converts points to pixels using the vertical scale, so on-screen text grows with the
			// area's height.
			float PaintSize = toPixels(textSize, dpi, scaleY);
			paint.setTextSize(PaintSize);
			paint.setTypeface(Typeface.DEFAULT);
			paint.setColor(color);
			paint.setTextAlign(alignH.paintAlign);

			//レイアウトパラメータの設定(start)
			setPadding(0, 0, 0, 0);
			//レイアウトパラメータの設定(end)
			setClickable(true);
			setFocusable(true);

			// An area built straight from XML always gets the thin outline; only a linked snapshot
			// decides by its text.
			if (areaParam.linkedToView) {
				//テキストビューと紐付いている場合は枠はつけない
				setFrameVisible(false);
			} else {
				//テキストビューに枠線を付加
				setBackgroundResource(R.drawable.area_frame_thin);
			}
		}
	}

	/**
	 * テキストの垂直方向のオフセットを求める。
	 * @param h1 出力対象のテキストを含む矩形エリアの高さ
	 * @param asc 文字の最初の矩形エリアの、ベースラインからの高さ
	 * @param desc 文字が占める矩形エリアの全体→ベースライン→からの高さ
	 * @param v 指定縦方向アライメント
	 * @return オフセット値
	 */
	public static float computeVerticalOffset(float h1, float asc, float desc, VerticalAlign v, int lineCount) {
		// dpiMargin is zero, so it drops out of every case below.
		float dpiMargin = 0;
		float offset = 0;

		// h is one line's full height from top to bottom, the same value both drawing loops use as
		// lineH.
		float h = asc + desc;
		switch (v) {
		case TOP:
			offset = dpiMargin + asc;
			break;

		case BOTTOM:
			// Puts the last line's bottom at h1. For example, h1 100, asc 20, desc 5 and two lines
			// give h 25 and a first baseline of 100 + 20 - 50 = 70.
			offset = -dpiMargin + h1 + asc - (h * lineCount);
			break;

		case CENTER_V:
		default:
			// Centres the block of lines. With the same numbers the first baseline is -5 + 62.5 -
			// 12.5 = 45, so the lines span 25 to 75 inside 100; TOP would give 20.
			offset = -desc + ((h/2)+(h1/2)-dpiMargin) - ((h/2)*(lineCount-1));
			break;
		}

		return offset;
	}

	/**
	 * 行単位の表示位置オフセットを求める.
	 * @param baseOffset 1行目(最初のベースライン)
	 * @param lineHeight 行間
	 * @param lineNum 行数
	 * @return オフセット値
	 */
	public static float computeLineOffset(float baseOffset, float lineHeight, int lineNum) {
		return baseOffset + (lineHeight * lineNum);
	}

	/**
	 * テキストの水平方向のオフセットを求める。
	 * @param w1 テキストエリアの幅
	 * @param h 水平方向アライメント
	 * @return オフセット値
	 */
	public static float computeHorizontalOffset(float w1, HorizontalAlign h) {

		// Returns the anchor that matches the Paint alignment. For a width of 200, LEFT gives 0,
		// RIGHT gives 200 and CENTER_H gives 100.
		switch (h) {
		case LEFT:
			w1 = 0;
			break;

		case RIGHT:
			break;

		case CENTER_H:
		default:
			w1 /= 2;
			break;
		}

		return w1;
	}

	/**
	 * フォントサイズをピクセル値に変換する.
	 * TODO:ピクセル値に変換するときには端数が発生しているため、丸め方に注意が必要
	 * @param value
	 * @param dpi
	 * @return ピクセル値
	 */
	public static float toPixels(int value, int dpi, float baseScale) {
		// Uses 72 points per inch, then applies the scale. Size 10 at 320 dpi and scale 1 gives
		// about 44.4 pixels.
		float toPixels = value * dpi / 72.0f;
		toPixels *= baseScale;
		return toPixels;
	}

	/**
	 * 指定されたURIのxmlファイルを読み込んで
	 * テキストエリア情報をArrayList<TextAreaParam> に格納して返す
	 *
	 * @param context コンテキスト(null 非許可)
	 * @param path xmlファイルのURI(null 非許可)
	 * @return テキストエリア情報
	 */
	public static ArrayList<TextAreaParam> loadTextAreas(Context context, Uri path) {
		// Always returns a list. It is empty when context or path is null or the stream can't be
		// opened, and areas finished before any exception are kept.
		ArrayList<TextAreaParam> result = new ArrayList<TextAreaParam>();

		if ((context != null) && (path != null)) {
			InputStream inputStream = null;
			try {
				//読み込み対象のxmlファイルを取得
				inputStream = context.getContentResolver().openInputStream(path);
				if (inputStream != null) {

					// Per-area state gathered inside one textArea element and reset after it, so
					// values never carry over into the next area.
					int rectX = 0;
					int rectY = 0;
					int rectW = 0;
					int rectH = 0;
					TextAlignment align = TextAlignment.CENTER;
					TextDirection dir = TextDirection.DIR_0;
					final String KEY_TEXTAREA = "textArea";
					final String KEY_RECT = "rect";
					final String KEY_ALIGNMENT = "alignment";
					final String KEY_DIRECTION = "direction";

					//XMLPullParserの初期化
					XmlPullParser parser = Xml.newPullParser();

					parser.setInput(new InputStreamReader(inputStream, "UTF-8"));

					// Holds the latest start tag's name, and each TEXT event is assigned by it. It
					// is not cleared at end tags, but whitespace-only text is skipped.
					String tagName = "";
					int event = parser.getEventType();
					while (event != XmlPullParser.END_DOCUMENT) {
						switch (event) {
						case XmlPullParser.END_TAG:
							//終了タグの確認
							if (KEY_TEXTAREA.equalsIgnoreCase(parser.getName())) {
								//textAreaタグの取得が終わったので、テキストエリア情報データを
								//リストに保持する
								if ((rectW > 0) && (rectH > 0)) {
									// Areas without a positive width and height are skipped,
									// including those whose rect failed to parse.
									result.add(new TextAreaParam(rectX, rectY, rectW, rectH,
											align.vertical, align.horizontal, dir));
								}

								//テキストエリア情報初期化
								rectX = 0;
								rectY = 0;
								rectW = 0;
								rectH = 0;
								align = TextAlignment.CENTER;
								dir = TextDirection.DIR_0;
							}
							break;

						case XmlPullParser.START_TAG:
							//開始タグの内容を保持する。テキストデータは、開始タグの後に
							//同一階層に存在している。
							tagName = parser.getName();
							break;

						case XmlPullParser.TEXT:
							//テキスト情報の処理
							String data = parser.getText();
							if ((data == null) || (data.trim().length() == 0)) {
								//nullじゃない ＆＆「空白・タブのみ」以外の時処理
								break;
							}

							if (KEY_RECT.equalsIgnoreCase(tagName)) {
								//対象のX,Y座標値とW,H値が存在する

								//先頭の"{"と終端の"}"テキストエリア座標の範囲を表す文字列を
								//取り除く
								data = data.replace("{", "").replace("}", "");

								//"{"と"}"内の4つの値
								String[] values = data.split(",");

								// For example, "{10,20,300,40}" gives x 10, y 20, w 300 and h 40.
								// Any other count of values leaves the rect as it was.
								if (values.length == 4) {
									try {
										//1番目の要素：X座標
										rectX = Integer.parseInt(values[0]);

										//2番目の要素：Y座標
										rectY = Integer.parseInt(values[1]);

										//3番目の要素：W値
										rectW = Integer.parseInt(values[2]);

										//4番目の要素：H値
										rectH = Integer.parseInt(values[3]);
									} catch (Exception e) {
										// Integer.parseInt rejects surrounding spaces, so "{10,
										// 20, 300, 40}" ends up here and zeroes the rect, which
										// then drops the area.
										rectX = 0;
										rectY = 0;
										rectW = 0;
										rectH = 0;
									}
								}

							} else if (KEY_ALIGNMENT.equalsIgnoreCase(tagName)) {
								align = TextAlignment.fromName(data);

							} else if (KEY_DIRECTION.equalsIgnoreCase(tagName)) {
								dir = TextDirection.fromLabel(data);
							}
							break;

						default:
							break;
						}
						event = parser.next();
					}
				}
			}  catch (RuntimeException e) {
				Logger.error(e.toString());

			}  catch (Exception e) {
				Logger.error(e.toString());

			} finally {
				// The stream is closed whether parsing finished or failed.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {
						Logger.error(e.toString());
					}
				}
			}
		}

		return result;
	}

	/**
	 * テキストをBitmapに描画する.
	 *
	 * このテキストエリアを指定されたスケール値を使って拡大し、文字列描画する。
	 *
	 *
	 * @param widthScale
	 * @param heightScale
	 * @return 描画後Bitmap
	 */
	public Bitmap renderToBitmap(float widthScale, float heightScale) throws Exception {

		// Draws the same text as onDraw, but at caller-supplied scales; the bitmap size truncates,
		// so 101 times 1.5 gives 151 pixels. The corner and box values mirror the constructor's
		// shiftX, shiftY, textOriginX and textOriginY.
		try
		{
			//テキストエリアレイアウトサイズに合わせたBitmap生成
			Bitmap bitmap = Bitmap.createBitmap((int)(paramW*widthScale), (int)(paramH*heightScale)
					, Bitmap.Config.ARGB_8888);

			//Bitmapに対するCanvasを生成
		    Canvas bmpCanvas = new Canvas(bitmap);

		    //Bitmapが作成された直後は全て透明色情報なので、下に敷いてある画像が透けて見える
		    bmpCanvas.drawBitmap(bitmap, 0, 0, null);

		    float cornorX = 0;
		    float cornorY = 0;
		    float textOrX = 0;
		    float textOrY = 0;

		    // There is no default case; each of the four enum constants is handled below.
		    switch(dir) {
		    case DIR_0: //regular position
		    	cornorX = 0;
		    	cornorY = 0;
		    	textOrX = paramW * widthScale;
		    	textOrY = paramH * heightScale;
		    	break;

		    case DIR_90: //rotate 90
		    	cornorX = paramW * widthScale;
		    	cornorY = 0;
		    	textOrX = paramH * heightScale;
		    	textOrY = paramW * widthScale;
		    	break;

		    case DIR_180: //rotate 180
		    	cornorX = paramW * widthScale;
		    	cornorY = paramH * heightScale;
		    	textOrX = paramW * widthScale;
		    	textOrY = paramH * heightScale;
		    	break;

		    case DIR_270: //rotate 270
		    	cornorX = 0;
		    	cornorY = paramH * heightScale;
		    	textOrX = paramH * heightScale;
		    	textOrY = paramW * widthScale;
		    	break;
		    }

		    bmpCanvas.translate(cornorX, cornorY);
		    bmpCanvas.rotate(dir.degrees, 0, 0);

		    //テキストの表示に使うPaintを初期化
		    Paint tempPaint = new Paint();
		    tempPaint.setColor(color);
		    tempPaint.setTextAlign(alignH.paintAlign);
		    // Text size follows heightScale only, just as the view's paint follows scaleY.
		    float tempSize = toPixels(textSize, dpi, heightScale);
		    tempPaint.setTextSize(tempSize);
		    tempPaint.setTypeface(typeface);
		    tempPaint.setAntiAlias(true);

		    // fm.top is negative above the baseline and fm.bottom is positive below it, hence the
		    // abs calls and lineH equal to bottom minus top.
		    FontMetrics fm = tempPaint.getFontMetrics();

		    //水平方向オフセットを算出
		    float offsetW = computeHorizontalOffset(textOrX, alignH);
		    //垂直方向オフセットを算出
		    float offsetH = computeVerticalOffset(textOrY, Math.abs(fm.top), Math.abs(fm.bottom),
		    		alignV, lines.length);
		    float lineH = Math.abs(fm.bottom - fm.top);  //行間
		    //１行分ずつテキストエリアに描きこむ
		    for (int i=0; i < lines.length; i++) {
		        float offset = computeLineOffset(offsetH, lineH, i);

		        //テキストを描画
		        String lineStr = lines[i];
		        bmpCanvas.drawText(lineStr, offsetW, offset, tempPaint);
		    }

		    return bitmap;

		} catch (OutOfMemoryError error) {
			throw new OutOfMemoryError(error.toString());

		} catch (Exception e) {
			throw new Exception(e.toString());
		}
	}

	/**
	 * @param newSize 設定する textSize
	 */
	public TextAreaView setTextSize(int newSize) {

		// Non-positive sizes are ignored. The pixel size uses the dpi and scaleY fixed at
		// construction.
		if (newSize > 0) {
			if (textSize != newSize) {
				textSize = newSize;
				float PaintSize = toPixels(newSize, dpi, scaleY);
				paint.setTextSize(PaintSize);
			}
		}
		return this;
	}

	/**
	 * @param newFaceId 設定する fontId
	 * @param face
	 */
	public TextAreaView setFont(Typeface face, int newFaceId) {

		// The typeface is replaced only when one is already set. fontId is stored whether or not
		// the typeface changes.
		if (typeface != null) {
			if (false == typeface.equals(face)) {
				typeface = face;
				paint.setTypeface(typeface);
			}
		}
		if (fontId != newFaceId) {
			fontId = newFaceId;
		}
		return this;
	}

	/**
	 * @param newText 設定する text
	 */
	public TextAreaView setText(String newText) {

		// Lines are re-split only when the text actually changes. With a null current text the
		// call has no effect.
		if (text != null) {
			if (!(text.equals(newText))) {
				this.text = newText;

				//改行文字で文字列を分割
				String delimiter = System.getProperty("line.separator");
				lines = this.text.split(delimiter);
			}
		}
		return this;
	}

	/**
	 * @param newAlignH 設定する alignH
	 */
	public TextAreaView setAlignH(HorizontalAlign newAlignH) {

		// The paint alignment is kept in step so the x anchor from computeHorizontalOffset refers
		// to the same edge.
		switch(newAlignH) {
		case LEFT:
		case CENTER_H:
		case RIGHT:
			if (alignH != newAlignH) {
				alignH = newAlignH;
				paint.setTextAlign(alignH.paintAlign);
			}
			break;

		default:
			break;
		}
		return this;
	}

	/**
	 * @param newAlignV 設定する alignV
	 */
	public TextAreaView setAlignV(VerticalAlign newAlignV) {

		switch(newAlignV) {
		case TOP:
		case CENTER_V:
		case BOTTOM:
			// alignV has no paint setting; it is read only through computeVerticalOffset when
			// drawing.
			if (alignV != newAlignV) {
				alignV = newAlignV;
			}
			break;

		default:
			break;
		}
		return this;
	}

	/**
	 * 枠を浄書時には非表示、GUIモード時には表示にするために使う.
	 * @param visible
	 * @return
	 */
	public TextAreaView setFrameVisible(boolean visible) {
		// When hidden, the thin outline stays while the text is empty, so a blank area remains
		// visible. Once there is text the background turns fully transparent.
		if (visible) {
			setBackgroundResource(R.drawable.area_frame_bold);
		} else {
			if ((text != null) && "".equals(text)) {
				setBackgroundResource(R.drawable.area_frame_thin);
			} else {
				//テキストが入力されているときは枠なし
				setBackgroundColor(0x00000000);
			}
		}
		return this;
	}

	/** リフレッシュ風の描画更新. */
	public void refresh() {
		// requestLayout runs onMeasure again, and invalidate schedules onDraw.
		requestLayout();
		invalidate();
	}

	/**
	 * @param newColor 設定する color
	 */
	public TextAreaView setColor(int newColor) {

		if (color != newColor) {
			this.color = newColor;
			// The paint colour is kept equal to color because onDraw reads only the paint.
			paint.setColor(color);
		}
		return this;
	}

	public HorizontalAlign getAlignH() {
		return alignH;
	}

	public VerticalAlign getAlignV() {
		return alignV;
	}

	public int getColor() {
		return color;
	}

	public TextDirection getDir() {
		return dir;
	}

	public int getFontId() {
		return fontId;
	}

	public TextAreaParam getParam() {
		// Rect, alignment and direction come from this view, and copyFrom then fills the text and
		// style and marks the snapshot linked.
		TextAreaParam param = new TextAreaParam(paramX, paramY, paramW, paramH, alignV, alignH, dir);
		return param.copyFrom(this);
	}

	public int getParamH() {
		return paramH;
	}

	public int getParamW() {
		return paramW;
	}

	public int getParamX() {
		return paramX;
	}

	public int getParamY() {
		return paramY;
	}

	public float getScale_Y() {
		return scaleY;
	}

	public String getText() {
		return text;
	}

	public int getTextSize() {
		return textSize;
	}

	/**
	 * @return typeface
	 */
	public Typeface getTypeFace() {
		return typeface;
	}

	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    // Nothing is drawn for null or empty text, leaving only the background frame.
	    if((text != null) && (!("".equals(text)))) {
		    //文字列分の矩形エリアの左上の座標を原点とする座標系に変更
		    //回転なしの場合は正しい印刷位置に描画するため
		    //回転の設定がある場合は矩形エリアの原点：左上の座標からずらして（テキストの）回転
		    //の原点を設定
		    canvas.translate(shiftX, shiftY);

		    //明示された方向にテキストを傾ける
		    canvas.rotate(dir.degrees, 0, 0);

		    // Uses the view's own paint at the construction scale; renderToBitmap repeats these
		    // steps with a fresh paint.
		    FontMetrics fm = paint.getFontMetrics();

		    //水平方向オフセットを算出
		    float offsetW = computeHorizontalOffset(textOriginX, alignH);
		    //垂直方向オフセットを算出
		    float offsetH = computeVerticalOffset(textOriginY, Math.abs(fm.top), Math.abs(fm.bottom),
		    		alignV, lines.length);
		    float lineH = Math.abs(fm.bottom - fm.top);  //行間
		    //１行分ずつテキストエリアに描きこむ
		    for (int i=0; i < lines.length; i++) {
		        float offset = computeLineOffset(offsetH, lineH, i);

		        //テキストを描画
		        String lineStr = lines[i];
		        canvas.drawText(lineStr, offsetW, offset, paint);
		    }
	    }
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//伸縮を抑止する
		final int specWidth = (int)(scaleX * paramW);
		final int specHeight = (int)(scaleY * paramH);
		// The parent's measure specs are ignored. The size is always the area rectangle times the
		// view scales, truncated to whole pixels.
		setMeasuredDimension(specWidth, specHeight);
	}
}
