/*
 * Shows a print-position preview for adjusting print alignment: a photo image is drawn over a
 * frame image, shifted by a stored X/Y offset. Offsets are read from the "adjust_pos" preferences
 * on creation. Each arrow tap changes one axis by one step through adjustOffset, which clamps the
 * value to ±DIP_MAX. Only when the value actually changes does the tap redraw the preview, refresh
 * that axis's arrow buttons and label, and write the offsets back to preferences.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.content.WebHelper;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;

public class AdjustPosActivity extends NfcBaseActivity2 {

    /**
     * Limit on each offset in either direction; clampOffset keeps both axes within -20..20, and
     * updateArrowButtons disables an arrow exactly at these ends.
     */
    private final static int DIP_MAX = 20;
    
    /**
     * Current offsets shared by all handlers: index 0 is the horizontal (left/right) axis and
     * index 1 the vertical (up/down) axis, matching the byte axis arguments used throughout.
     */
    private int[] m_nCurDip = {0, 0};
    /**
     * Fixed values that onCreate writes to preferences as dpi_width and dpi_height; nothing else
     * in this class reads them.
     */
    private int m_nPreDpiWidth = 300;
    private int m_nPreDpiHeight = 300;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        // The custom title feature is requested before super.onCreate and setContentView, because
        // window features must be requested before any content is added.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);    

        setContentView(R.layout.adjust_pos);
        
        // ヘッダテキスト
        setTitleWithHome(getString(R.string.n1003_1_print_alignment));

        // 値リストアを判定
        SharedPreferences prefs = getSharedPreferences("adjust_pos", Context.MODE_PRIVATE);
        // A missing key gives 0, so the first launch starts centred on both axes.
        m_nCurDip[0] = prefs.getInt("left_pos", 0);
        m_nCurDip[1] = prefs.getInt("top_pos", 0);
        SharedPreferences.Editor editor = prefs.edit();
        
        // DPIを保存する
        editor.putInt("dpi_width", m_nPreDpiWidth);
        editor.putInt("dpi_height", m_nPreDpiHeight);
        // commit writes synchronously, so the DPI keys are stored again on every creation of the
        // screen.
        editor.commit();

        ((ImageButton) findViewById(R.id.imageButtonUp)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up lowers the vertical offset by one; if the value is already at -20,
                // adjustOffset returns false and nothing is redrawn or saved.
                if (adjustOffset((byte) 1, -1)) {
                    drawPreview();
                    updateArrowButtons((byte) 1);
                    updateLabel((byte) 1);
                    savePosition();
                }
            }
        });

        ((ImageButton) findViewById(R.id.imageButtonDown)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Down raises the vertical offset; at +20 the clamp leaves it unchanged and the
                // tap does nothing.
                if (adjustOffset((byte) 1, 1)) {
                    drawPreview();
                    updateArrowButtons((byte) 1);
                    updateLabel((byte) 1);
                    savePosition();
                }
            }
        });
        
        ((ImageButton) findViewById(R.id.imageButtonLeft)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Left and right change axis 0 the same way, refreshing only the horizontal
                // buttons and label.
                if (adjustOffset((byte) 0, -1)) {
                    drawPreview();
                    updateArrowButtons((byte) 0);
                    updateLabel((byte) 0);
                    savePosition();
                }
            }
        });
        
        ((ImageButton) findViewById(R.id.imageButtonRight)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adjustOffset((byte) 0, 1)) {
                    drawPreview();
                    updateArrowButtons((byte) 0);
                    updateLabel((byte) 0);
                    savePosition();
                }
            }
        });

        // Brings the preview, both button pairs and both labels in line with the restored offsets
        // before any tap.
        drawPreview();
        updateArrowButtons((byte) 0);
        updateArrowButtons((byte) 1);
        updateLabel((byte)0);
        updateLabel((byte)1);
    }

    /**
     * 調整位置を反映したプレビュー画像を描画する
     */
    private void drawPreview() {

        // Declared outside the try so the finally block can recycle whichever bitmap is still held
        // if decoding or drawing throws.
        Bitmap bmpBase = null;
        Bitmap bmpAdjust = null;
        ImageView contentsImage = null;

        try {
            // View取得
            contentsImage = (ImageView) findViewById(R.id.contentsImage);

            // 基準となる背景イメージ
            bmpBase = BitmapFactory.decodeResource(getResources(), R.drawable.s05_07);

            // 100%表示
            int nWidth = bmpBase.getWidth();
            int nHeight = bmpBase.getHeight();

            // 生成するBitmap
            Bitmap bmpOutput = Bitmap.createBitmap(nWidth, nHeight, Config.ARGB_8888);

            Canvas canvas = new Canvas(bmpOutput);

            // 枠の背景部分
            Paint paint = null;
            canvas.drawBitmap(bmpBase, 0, 0, paint);
            // The frame is recycled as soon as it is copied into the output, and set to null so
            // the finally block does not recycle it a second time.
            bmpBase.recycle();
            bmpBase = null;

            // 写真のイメージ
            bmpAdjust = BitmapFactory.decodeResource(getResources(), R.drawable.s05_08);

            // 画像位置
            float fLeft = (nWidth - bmpAdjust.getWidth()) / 2.0f;
            float fTop = (nHeight - bmpAdjust.getHeight()) / 2.0f;

            // ずれ補正
            fLeft += toPixels(m_nCurDip[0], bmpAdjust.getDensity());
            fTop += toPixels(m_nCurDip[1], bmpAdjust.getDensity());

            // 描画
            canvas.drawBitmap(bmpAdjust, fLeft, fTop, paint);
            contentsImage.setImageBitmap(bmpOutput);

        } catch (OutOfMemoryError e) {
            Logger.error(e.toString());

        } catch (Exception e) {
            Logger.error(e.toString());

        } finally {
            // Releases whichever decoded bitmaps are still held on success or failure; the output
            // bitmap is left alone because the ImageView now shows it.
            if (null != bmpBase) {
                bmpBase.recycle();
                bmpBase = null;
            }

            if (null != bmpAdjust) {
                bmpAdjust.recycle();
                bmpAdjust = null;
            }
        }
    }

    /**
     * 矢印ボタンの状態を調整する
     */
    private void updateArrowButtons(byte nAxis) {

        switch (nAxis) {
        case 0:     // X軸
            // Only the button at the end that was reached is greyed and disabled. Its opposite
            // keeps the state it was given when the value was last inside the range, where both
            // are enabled.
            if (m_nCurDip[nAxis] == -DIP_MAX) {
                ImageButton leftButton = (ImageButton) findViewById(R.id.imageButtonLeft);
                leftButton.setBackgroundResource(R.drawable.s05_05_03);
                leftButton.setEnabled(false);
            } else if (m_nCurDip[nAxis] == DIP_MAX) {
                ImageButton rightButton = (ImageButton) findViewById(R.id.imageButtonRight);
                rightButton.setBackgroundResource(R.drawable.s05_06_03);
                rightButton.setEnabled(false);
            } else {
                ImageButton leftButton = (ImageButton) findViewById(R.id.imageButtonLeft);
                leftButton.setBackgroundResource(R.drawable.s05_05);
                leftButton.setEnabled(true);

                ImageButton rightButton = (ImageButton) findViewById(R.id.imageButtonRight);
                rightButton.setBackgroundResource(R.drawable.s05_06);
                rightButton.setEnabled(true);
            }
            break;

        case 1:     // Y軸
            // The vertical axis follows the same rule: -20 disables Up, +20 disables Down, and any
            // value between enables both.
            if (m_nCurDip[nAxis] == -DIP_MAX) {
                ImageButton upButton = (ImageButton) findViewById(R.id.imageButtonUp);
                upButton.setBackgroundResource(R.drawable.s05_03_03);
                upButton.setEnabled(false);
            } else if (m_nCurDip[nAxis] == DIP_MAX) {
                ImageButton downButton = (ImageButton) findViewById(R.id.imageButtonDown);
                downButton.setBackgroundResource(R.drawable.s05_04_03);
                downButton.setEnabled(false);
            } else {
                ImageButton upButton = (ImageButton) findViewById(R.id.imageButtonUp);
                upButton.setBackgroundResource(R.drawable.s05_03);
                upButton.setEnabled(true);

                ImageButton downButton = (ImageButton) findViewById(R.id.imageButtonDown);
                downButton.setBackgroundResource(R.drawable.s05_04);
                downButton.setEnabled(true);
            }
            break;
        default:
            break;
        }
    }

    /**
     * 調整状態を移動する
     */
    private boolean adjustOffset(byte nAxis, int nDelta) {

        boolean bResult = false;
        // Asks clampOffset for the new value and stores it only if it differs, so the return value
        // tells the caller whether a redraw and save are needed.
        int nDip = clampOffset(m_nCurDip[nAxis], nDelta);

        // 異なる値の場合のみ実施
        if (m_nCurDip[nAxis] != nDip) {
            m_nCurDip[nAxis] = nDip;
            bResult = true;
        }
        return bResult;
    }

    /**
     * ピクセルに変換する
     */
    private float toPixels(int nDip, int nAdjustDip) {
        float fResult = 0.0f;

        // A bitmap density of 0 yields no shift, so the photo is then drawn centred whatever the
        // offset.
        if (0 != nAdjustDip) {
            // Divides by 10 and by 25.4 (millimetres per inch), then multiplies by the bitmap's
            // density in dots per inch; for example -20 at density 480 gives -20 / 10 / 25.4 * 480
            // ≈ -37.8 pixels.
            fResult = (float) nDip / 10.0f / 25.4f * (float) nAdjustDip;
        }

        return fResult;
    }

    /**
     * 位置情報の保存
     */
    private void savePosition() {
        SharedPreferences prefs = getSharedPreferences("adjust_pos", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("left_pos", m_nCurDip[0]);
        editor.putInt("top_pos", m_nCurDip[1]);
        // Writes both axes together each time, so a later onCreate restores exactly the last shown
        // position.
        editor.commit();
    }

    /**
     * ラベルの設定
     */
    private void updateLabel(byte nAxis) {
        String strAdjust = "";

        if (nAxis == 0) {
            // The label text for the current offset comes from WebHelper; axis 0 fills the X
            // label, and any other axis value fills the Y label.
            strAdjust = WebHelper.getAlignmentLabel(this, nAxis, m_nCurDip[nAxis]);
            ((TextView) findViewById(R.id.adjustTextX)).setText(strAdjust);

        } else {
            strAdjust = WebHelper.getAlignmentLabel(this, nAxis, m_nCurDip[nAxis]);

            ((TextView) findViewById(R.id.adjustTextY)).setText(strAdjust);

        }
    }

    private int clampOffset(int base, int delta) {
        // Accepts the step only if the result stays within ±20: base 20 and delta 1 gives 21,
        // which is rejected, so 20 is returned unchanged.
        if (Math.abs(base + delta) <= DIP_MAX) {
            return base + delta;
        }
        return base;
    }
}
