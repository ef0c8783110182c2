/*
 * Shows a set of image files as swipeable pages in a Gallery. Each page is a SurfaceView that
 * draws its bitmap fitted to the surface and supports button zoom, pinch zoom, dragging, and an
 * animated snap back into bounds. onCreate builds the error dialog, then readStartIntent reads the
 * launch extras, starts an ImageLoader over the thumbnail paths and calls setupViewerLayout, which
 * inflates the layout and binds GalleryController. Messages on callbackHandler make the selected
 * page refit once more of it has loaded. The print and edit buttons and the NFC path pass the page
 * paths and print-setting extras to other activities, after checking through PrinterStore that the
 * stored printer takes the paper size. onRegistrationChecked rebuilds the layout and registers the
 * process and media receivers, onPause unregisters them, and onActivityResult with request code 1
 * marks a return from printing for the later dialog logic.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ZoomControls;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogFactory;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogManager;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.FileActionMenu;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.GalleryGestureHandler;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.PinchZoomHandler;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.ViewUtils;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper.TextAreaView.TextAreaParam;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.connect.DeviceInfo;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterStore;
import jp.co.fenrovex.bsd.ad.sdk.extension.service.DeleteFileService;
import jp.co.fenrovex.bsd.ad.sdk.extension.dialog.common.CommonDialogFactory.AlertDialogBuilder;
import jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps.ImageData;
import jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps.ImageLoader;
import jp.co.fenrovex.bsd.ad.sdk.extension.device.DeviceSettingsHelper;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.AppConstants;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.MediaUtils;

/**
 * The fields below are set by readStartIntent from the launch extras. The controller, dialogs,
 * receivers and print paths read them later, so any new extra has to be read there before
 * setupViewerLayout binds the gallery.
 */
public class ViewerActivity extends NfcBaseActivity {

    /**
     * Holds the Gallery, its page views and the control bar. It is created once with the activity,
     * and each setupViewerLayout call binds it again, so its fields always point into the most
     * recently inflated layout.
     */
    private GalleryController galleryController = new GalleryController();

    /**
     * Original image paths, used for share, delete and the temporary-file cleanup in onDestroy.
     * They are null when the ORG_PATH extra is missing, which also sets loadFailed.
     */
    private String[] orgPaths;
    /**
     * Paths the gallery and the ImageLoader show and that createConnectIntent prints. When the
     * THUMB_PATH extra is absent this holds the same array as orgPaths.
     */
    private String[] thumbPaths;
    /**
     * Passed to bind as the page-label format. When the INFO_SHOW_INFO extra is absent it is null,
     * and bind returns without setting up the gallery.
     */
    private String infoText;
    private String title;
    /**
     * Function and print target as given in the extras. readStartIntent throws when function is
     * missing and, outside function 1, for any print target other than 0 or 4.
     */
    private int function;
    private int printTarget;
    private boolean showPrint;
    private boolean shareDelete;
    /**
     * Passed to every ImageLoader request as rotateAllowed. It is false when the FLG_ROTATE extra
     * is missing.
     */
    private boolean rotate;
    /**
     * True only when at least one text area came with the intent. It decides whether the control
     * bar shows the edit button.
     */
    private boolean hasTextAreas;
    private ImageLoader pageLoader;
    private FileActionMenu shareHelper;
    DialogManager errorDialog;
    /**
     * Set once a key-down is handled, so repeated key-downs go to default handling until any
     * non-down event clears it. setupViewerLayout also clears it.
     */
    private boolean keyHandled = false;
    /**
     * From the CLEAN_FILE extra. onDestroy deletes the first original file only when this is true.
     */
    private boolean cleanFile = false;
    /**
     * Set by onActivityResult for request code 1 and cleared by createConnectIntent and by the
     * dismiss of dialog 3. While it is true, onRegistrationChecked does not open the register
     * dialog.
     */
    private boolean returnedFromPrint = false;
    private int requestCodeInit = 1000;
    /**
     * Both receivers are registered in onRegistrationChecked and set back to null in onPause, so
     * each registration is unregistered once.
     */
    private ProcessReceiver processReceiver = null;
    private BroadcastReceiver mediaReceiver = null;
    /**
     * Kept so that onRegistrationChecked and dialog 3 do not create a second register dialog while
     * one is still showing.
     */
    private AlertDialog resultDialog = null;
    boolean registerStartFlg = false;
    /**
     * Shown and dismissed by ProcessReceiver in response to the process broadcasts.
     */
    private AlertDialog processingDialog;
    /**
     * Paper-size dialogs are built once by showPaperSizeDialogIfNeeded and reused. onPause
     * dismisses and drops them.
     */
    private AlertDialog printerSettingDialog = null;
    private AlertDialog printerChangeDialog = null;
    /**
     * Given to the polling wait dialog that onCreateDialog builds for id 3.
     */
    Handler pollingHandler = new Handler();
    /**
     * Created once by readStartIntent and passed to every ImageLoader started there.
     */
    private Handler callbackHandler = null;
    private int cannotTouchMessageId = R.string.n110_8_nfc_cannot_touch;
    /**
     * Contents-mode print settings, read only when printTarget is 4, with 65535 as the default for
     * the integers. They are forwarded unchanged to the edit and print activities.
     */
    private int paperSize;
    private int mediaType;
    private int border;
    private boolean alignment;
    /**
     * True when the ORG_PATH extra was missing. setupViewerLayout then shows the load-error dialog
     * instead of binding the gallery.
     */
    private boolean loadFailed;

    private LinearLayout nfcMsgArea;
    /**
     * From the FLG_NFC extra. onRegistrationChecked opens the register dialog only when this is
     * true.
     */
    private boolean nfcEnabled;
    /**
     * Reset to true by readStartIntent and set to false when the NFC message area is tapped.
     */
    private boolean nfcMsgVisible;

    // text areas of the contents
    private ArrayList<TextAreaParam> textAreas;

    /**
     * the gallery controller
     */
    public class GalleryController {

        /**
         * the page adapter for the gallery
         */
        public class PageAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                // The page count comes from the paths given to bind, so bind must have stored
                // pagePaths before the Gallery asks for it.
                return pagePaths.length;
            }

            @Override
            public Object getItem(int position) {
                // Items and ids are just the position. Each PageView finds its bitmap from the
                // page index it was built with.
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView,
                    ViewGroup parent) {
                // A view handed back by the Gallery is reused as it is. Otherwise a new PageView
                // is built for the position.
                return convertView == null ? new PageView(ViewerActivity.this,
                        position) : convertView;
            }

            /**
             * refresh current page
             */
            public void refreshCurrentPage() {
                // Reached through callbackHandler message 1. refreshIfNeeded refits only a page
                // still marked as loading. Any exception here, such as a null selected view, is
                // swallowed so the callback cannot fail.
                try {
                    PageView pageView = (PageView) gallery.getSelectedView();
                    pageView.refreshIfNeeded();
                } catch (Exception e) {
                    // ignore
                }
            }

        }

        /**
         * the View for a page
         */
        public class PageView extends SurfaceView
                                    implements SurfaceHolder.Callback {

            // 2: left edge, 1: right edge, 4: top edge, 8: bottom edge
            private int edgeFlags = 0;
            /**
             * Both are fractions from 0 to 1 of viewRect's width and height, set by beginDrag.
             * updatePinchRect keeps the point they name in place while scaling.
             */
            float focusX, focusY;    // relative focus point of pinch
            /**
             * The drawn size is bitmap size × fitScale × zoomLevel × pinchScale. fitScale fits the
             * bitmap to the surface. zoomLevel is the committed zoom, from 1 to 4. pinchScale is
             * the live factor of a pinch in progress, folded into zoomLevel and reset to 1 by
             * commitPinch.
             */
            float fitScale, pinchScale, zoomLevel;
            Bitmap pageBitmap;
            /**
             * viewRect is where the whole scaled bitmap lies in surface coordinates and may extend
             * past the edges. dstRect is the part drawn on the surface and srcRect the matching
             * bitmap pixels. pinchSrcRect is a copy of viewRect taken when a drag or pinch begins.
             */
            Rect srcRect,
                 dstRect,
                 viewRect,
                 pinchSrcRect;
            /**
             * Stays true until the full bitmap for this page is available. While it is true, zoom
             * and pinch calls return early and refreshIfNeeded refits the page.
             */
            boolean pageLoading = true;
            /**
             * Both are -1 after a refused beginPinch, which makes dragBy ignore the moves that
             * follow.
             */
            int downX, downY;               // finger location on touch-down
            int pageIndex;
            private boolean scrolling = false;
            private boolean zooming = false;
            SurfaceHolder holder;
            /**
             * Canvas size taken in surfaceChanged. Until both are positive, fitPage keeps fitScale
             * at 1 and redraw draws nothing.
             */
            int screenWidth, screenHeight;

            /**
             * A new handler is made for each fling or auto zoom. cancelScroll removes the queued
             * messages of the current one.
             */
            private Handler scrollHandler;
            /**
             * Latest result of computeScrollOffset. applyScrollOffset and startFling store it, and
             * the fling handler reads its step and remainder values.
             */
            private ScrollOffset scrollOffset;
            /**
             * How far the scale is above 1 when startAutoZoom begins. The handler splits it into
             * six equal steps.
             */
            private float startScale;
            private class ScrollOffset {
                public int dx, dy;
                public int stepX, stepY;
                public int remX, remY;

                /**
                 * Splits the offset into 12 equal steps plus a remainder, using Java's truncating
                 * division. dx = 100 gives stepX = 8 and remX = 4, and dx = -100 gives stepX = -8
                 * and remX = -4, so twelve steps plus the remainder always add up to dx.
                 */
                public ScrollOffset(int dx, int dy) {
                    super();
                    this.dx = dx;
                    this.dy = dy;
                    final int steps = 12;
                    this.stepX = dx / steps;
                    this.stepY = dy / steps;
                    this.remX = dx - steps * this.stepX;
                    this.remY = dy - steps * this.stepY;
                }
            }

            /**
             * Only stores the index. The bitmap is decoded later by fitPage, once surfaceChanged
             * has supplied the holder and the surface size.
             */
            public PageView(final Activity act, int aPageIndex) {
                super(act);
                getHolder().addCallback(this);

                pageIndex = aPageIndex;
                holder = null;
                screenWidth = screenHeight = 0;
                pageLoading = true;
                resetRects();
            }

            /**
             * Returns the full bitmap if the loader already has it, clearing pageLoading.
             * Otherwise it asks the loader for a load at surface size. When pageLoader.size() is
             * above 1, it also takes a bitmap requested at a fifth of the surface width and height
             * to show meanwhile. In that case pageLoading stays true, so the page is refit later.
             * With no loader, it returns null.
             */
            private Bitmap decodePage(int pageIndex) {
                pageLoading = true;

                boolean rotateAllowed = rotate;
                Bitmap bitmap = null;
                if (pageLoader != null) {
                    bitmap = pageLoader.getCurrentBitmap(pageIndex);
                    if (bitmap  == null) {
                        pageLoader.requestLoad(pageIndex, screenWidth,
                                screenHeight, 3, rotateAllowed);
                        if (pageLoader.size() > 1) {
                            bitmap = pageLoader.getBitmap(pageIndex,
                                                    screenWidth / 5,
                                                    screenHeight / 5,
                                                    rotateAllowed);
                        }
                    }
                    else {
                        pageLoading = false;
                    }
                }

                // The shared progress bar shows only when nothing at all can be drawn. A small
                // interim bitmap hides it as well.
                if(bitmap == null) {
                    loadingBar.setVisibility(View.VISIBLE);
                } else {
                    loadingBar.setVisibility(View.GONE);
                }
                return bitmap;
            }

            /**
             * Back to the unzoomed state. The null viewRect makes the next fitPage take its
             * initial-view branch instead of rescaling an old view.
             */
            private void resetRects() {
                fitScale = pinchScale = zoomLevel = 1;
                downX = downY = 0;
                pinchSrcRect = srcRect = dstRect = viewRect = null;
            }

            /**
             * Refits only a page whose last decode did not give the full bitmap, so a fully loaded
             * page keeps its zoom and position.
             */
            private void refreshIfNeeded() {
                if (pageLoading) {
                    resetRects();
                    fitPage();
                }
            }

            /**
             * Resizes viewRect to the current scale around its own centre. A viewRect 1080 wide at
             * left 0 that must become 2160 wide gets left = 0 - (2160 - 1080) / 2 = -540. It then
             * recomputes the visible rectangles, and applyScrollOffset pulls the page back into
             * bounds and redraws.
             */
            private void updateZoomRect() {
                if (pageBitmap == null || viewRect == null || pageLoading) {
                    // refuse
                    return;
                }

                float wScaled = pageBitmap.getWidth() * fitScale
                        * get_Scale();
                float hScaled = pageBitmap.getHeight() * fitScale
                        * get_Scale();

                float left = viewRect.left - (wScaled - viewRect.width()) / 2.0f;
                float top = viewRect.top - (hScaled - viewRect.height()) / 2.0f;

                viewRect = new Rect((int)left, (int)top,
                        (int)(left + wScaled), (int)(top + hScaled));

                computeSrcRect();
                applyScrollOffset();
            }

            /**
             * update the rectangle for zooming
             */
            private void updatePinchRect() {
                if (pageBitmap == null || pinchSrcRect == null || pageLoading) {
                    // refuse
                    return;
                }

                // Size at the live scale, including pinchScale, truncated to whole pixels.
                float wScaled = (int)(pageBitmap.getWidth() * fitScale
                        * get_Scale());
                float hScaled = (int)(pageBitmap.getHeight() * fitScale
                        * get_Scale());

                // think of the left point of pinchRect so that the point at
                // (focusX, focusY) not moving in the target rectangle

                float left, top;

                // Keeps the focus point still. With pinchSrcRect left 0 and width 1000, focusX 0.5
                // and pinchScale 1.5, left becomes 0 - 0.5 × 1000 × 0.5 = -250. For a new width of
                // 1500, the focus point stays at -250 + 0.5 × 1500 = 500, where it was.
                left = pinchSrcRect.left -
                        (pinchScale - 1) * pinchSrcRect.width() * focusX;
                top = pinchSrcRect.top -
                        (pinchScale - 1) * pinchSrcRect.height() * focusY;

                viewRect = new Rect((int)left, (int)top,
                        (int)(left + wScaled), (int)(top + hScaled));

                computeSrcRect();
                // This redraws without applyScrollOffset, so during a pinch the page may leave the
                // bounds. commitPinch starts the fling that brings it back.
                redraw();
            }

            /**
             * Computes per axis the offset that brings viewRect back into bounds: a page smaller
             * than the surface is centred, and a larger one has any gap at its edges closed. On a
             * 1080-wide surface: width 800 at left 100 gives dx = (1080 - 800) / 2 - 100 = 40;
             * width 2000 at left -1200 ends at 800, so dx = 280; width 2000 at left 50 gives dx =
             * -50. Returns null with no viewRect.
             */
            private ScrollOffset computeScrollOffset() {
                if(viewRect == null) {
                    Logger.error("");
                    return null;
                }
                int dx, dy;
                // Horizontal
                if (viewRect.width() < screenWidth) {
                    // middle
                    dx = (screenWidth - viewRect.width()) / 2 - viewRect.left;
                } else {
                    if (viewRect.left < 0) {
                        // Make right side 0
                        int right = viewRect.width() + viewRect.left;
                        dx = screenWidth >= right ? screenWidth - right : 0;
                    } else {
                        // Make left side 0
                        dx = -1 * viewRect.left;
                    }
                }

                // Vertical
                if (viewRect.height() < screenHeight) {
                    // middle
                    dy = (screenHeight - viewRect.height()) / 2 - viewRect.top;
                } else {
                    if (viewRect.top < 0) {
                        // Make bottom side 0
                        int bottom = viewRect.height() + viewRect.top;
                        dy = screenHeight >= bottom ? screenHeight - bottom : 0;
                    } else {
                        // Make top side 0
                        dy = -1 * viewRect.top;
                    }
                }

                return new ScrollOffset(dx, dy);
            }

            /**
             * compute the source and destination rectangles of the visible part
             */
            private void computeSrcRect() {
                // Clips viewRect to the surface for dstRect. It then maps the clipped part back to
                // bitmap pixels by dividing by the drawn scale, giving srcRect.
                if(viewRect == null) {
                    Logger.error("");
                    return;
                }
                // left means x, top means y
                float width = viewRect.width(), height = viewRect.height();
                float offsetX = 0, offsetY = 0;

                float location_x = viewRect.left;
                float location_y = viewRect.top;

                // When part of the page lies left of the surface, the hidden width becomes offsetX
                // into the page and dstRect starts at 0. Left -200 with width 800 on a 1080
                // surface gives offsetX 200 and a visible width of 600.
                if (location_x < 0) {
                    offsetX = -1f * location_x;
                    if(width >= screenWidth) {
                        width = screenWidth;
                    } else {
                        width = location_x + width;
                    }

                    location_x = 0;
                }
                // A page wider than the surface is drawn at most one surface width wide, whatever
                // its left edge.
                if (viewRect.width() > screenWidth) {
                    width = screenWidth;
                }

                if (location_y < 0) {
                    offsetY = -1f * location_y;
                    if(height >= screenHeight) {
                        height = screenHeight;
                    } else {
                        height = location_y + height;
                    }

                    location_y = 0;
                }
                if (viewRect.height() > screenHeight) {
                    height = screenHeight;
                }

                dstRect = new Rect((int)location_x,
                        (int)location_y, (int)(location_x + width),
                (int)(location_y + height));

                // Converts surface pixels to bitmap pixels. With fitScale 0.5 and scale 2 the
                // factor is 1, so offsetX 500 and width 1080 select bitmap columns 500 to 1580.
                float scale = 1 / (fitScale * get_Scale());
                float left = offsetX * scale;
                float top = offsetY * scale;

                srcRect = new Rect((int)left,
                        (int)top,
                        (int)(left +  width * scale),
                        (int)(top +  height * scale));
            }

            /**
             * Sets srcRect to the whole bitmap and dstRect to it scaled by fitScale and centred.
             * For a 1000 × 1500 bitmap on a 1080 × 1920 surface with fitScale 1.08, dstRect is
             * 1080 × 1620 at left 0, top (1920 - 1620) / 2 = 150. With no bitmap it clears both
             * rectangles and returns null.
             */
            private Rect computeFitRect() {
                if(pageBitmap == null) {
                    Logger.error("");
                    srcRect = dstRect =  null;
                    return null;
                }
                // Full
                srcRect = new Rect(0, 0, pageBitmap.getWidth(), pageBitmap.getHeight());

                // Resize to FitScale
                int wScaled = (int)(srcRect.width() * fitScale);
                int hScaled = (int)(srcRect.height() * fitScale);

                // Align to Center
                int left = (screenWidth - wScaled) / 2;
                int top = (screenHeight - hScaled) / 2;

                dstRect = new Rect(left, top, left + wScaled, top + hScaled);
                return dstRect;
            }

            /**
             * resize to FitScreen
             */
            public void fitPage() {
                // Check SurfaceView is ready
                if (holder == null) {
                    // Nothing can be decoded or drawn before surfaceChanged has stored the holder
                    // and the surface size.
                    return;
                }

                // Set PreviewImage
                pageBitmap = decodePage(pageIndex);

                // Without a bitmap or a surface size, the scale falls back to 1 and the redraw
                // below draws nothing.
                if (pageBitmap == null || screenWidth <= 0 || screenHeight <= 0) {
                    fitScale = 1.0f;
                } else {
                    // make it fit in the screen
                    double oldScale = fitScale;
                    // The fit scale is the smaller of the width and height ratios, so the whole
                    // page shows: min(1080 / 1000, 1920 / 1500) = 1.08.
                    fitScale = (float) screenWidth / pageBitmap.getWidth();

                    float scaleY = (float) screenHeight / pageBitmap.getHeight();
                    if (fitScale > scaleY) {
                        fitScale = scaleY;
                    }

                    // A page already laid out keeps its zoom and position. viewRect is scaled by
                    // the ratio of new to old fit scale, so a surface change that halves fitScale
                    // halves every edge. The boundary rule is then applied again, and that step
                    // also redraws.
                    if(viewRect != null) {
                    // Preserve Current View(PinchZoom)
                        double scale = fitScale / oldScale;
                        viewRect = new Rect( (int)(viewRect.left * scale)
                                           , (int)(viewRect.top * scale)
                                           , (int)(viewRect.right * scale)
                                           , (int)(viewRect.bottom * scale));
                        computeSrcRect();

                        // Apply Boundary Rule to ViewRect
                        applyScrollOffset();
                        return;
                    } else {
                    // Initial View
                        dstRect = computeFitRect();
                        if(dstRect == null) {
                            Logger.error("");
                            viewRect = null;
                            return;
                        }

                        // The initial view is exactly the centred fit rectangle.
                        viewRect = new Rect(
                                  dstRect.left
                                , dstRect.top
                                , dstRect.right
                                , dstRect.bottom);
                    }
                }
                redraw();
            }

            /**
             * zoom in by value d
             * @param d the value to zoom in
             */
            public void zoomIn(float d) {
                // make sure we have a bitmap and is on standby
                if (pageBitmap == null || pageLoading) {
                    return;
                }

                // Raises the committed zoom, capped at 4, and does nothing once 4 is reached.
                // zoomInStep passes 1, so the button steps through levels 1, 2, 3 and 4.
                if (!(zoomLevel >= 4)) {
                    zoomLevel += d;
                    if (zoomLevel >= 4) {
                        zoomLevel = 4;
                    }

                    updateZoomRect();
                }
            }

            /**
             * Tests a bit set by the last dragBy call, using the values noted on edgeFlags.
             * Several can be set together, for example 2 | 4 after a drag that hit both the left
             * and top limits.
             */
            public boolean hasEdgeFlag(int flag) {
                return (edgeFlags & flag) > 0; 
            }

            /**
             * store the current view rectangle and the relative focus point
             * @param x,y the touch point
             */
            public boolean beginDrag(int x, int y) {

                // make sure we have a bitmap and is on standby
                if (pageBitmap == null || viewRect == null || dstRect == null
                        || pageLoading) {
                    return false;
                }

                // The touch point is clamped into viewRect so the focus fractions stay between 0
                // and 1. With viewRect from 100 to 900, x = 500 gives focusX 0.5, and x = 50 is
                // treated as 100, giving 0.
                if (viewRect.left > x) {
                    x = viewRect.left;
                } else if (viewRect.right < x) {
                    x = viewRect.right;
                }

                int fx = x - viewRect.left;

                if (viewRect.top > y) {
                    y = viewRect.top;
                } else if (viewRect.bottom < y) {
                    y = viewRect.bottom;
                }

                int fy = y - viewRect.top;

                focusX = 1.0f * fx / viewRect.width();
                focusY = 1.0f * fy / viewRect.height();

                // Snapshot that updatePinchRect scales from.
                pinchSrcRect = new Rect(viewRect.left, viewRect.top,
                        viewRect.right, viewRect.bottom);

                return true;
            }

            /**
             * Zoom in one step
             */
            public void zoomInStep() {
                zoomIn(1);
            }

            /**
             * zoom out by value d
             * @param d the value to zoom out
             */
            public void zoomOut(float d) {
                if (pageBitmap == null || pageLoading) {
                    return;
                }

                // Lowers the committed zoom, floored at 1. The floor also catches any rounding
                // left by the fractional steps of startAutoZoom.
                if (!(zoomLevel <= 1)) {
                    zoomLevel -= d;
                    if (zoomLevel <= 1) {
                        zoomLevel = 1;
                    }

                    updateZoomRect();
                }
            }

            /**
             * store the touch-down point and the current view rectangle
             * @param x,y the point where the touch down
             */
            public synchronized boolean beginPinch(int x, int y) {

                // The down point is marked invalid before the checks, so a refused beginPinch also
                // makes dragBy ignore the following moves.
                downX = -1;
                downY = -1;
                // make sure we have a bitmap and is on standby
                if (pageBitmap == null || dstRect == null || srcRect == null
                        || viewRect == null || pageLoading) {
                    return false;
                }

                // The down point and the viewRect copy are the base that every dragBy call
                // measures from, so successive moves do not accumulate.
                downX = x;
                downY = y;

                pinchSrcRect = new Rect(viewRect.left, viewRect.top,
                        viewRect.right, viewRect.bottom);

                return true;
            }

            /**
             * Zoom out one step
             */
            public void zoomOutStep() {
                zoomOut(1);
            }

            /**
             * pinch zoom in by scaleFactor
             * @param scaleFactor the scale factor for transformation
             */
            public void pinchZoomIn(float scaleFactor) {
                // make sure we have a bitmap and is on standby
                if (pageBitmap == null || pageLoading
                        || scaleFactor <= 1
                        || get_Scale() + 0.0001f >= 4) {
                    return;
                }

                // pinchScale is relative to the start of the pinch and is clamped so zoomLevel ×
                // pinchScale stays at most 4. With zoomLevel 2 and scaleFactor 3 the product 6 is
                // cut back with pinchScale = 4 / 2 = 2. The guard above ignores factors of 1 or
                // less and pinches when the page is already at 4, with 0.0001 allowed for
                // rounding.
                pinchScale = scaleFactor;
                if (get_Scale() > 4) {
                    pinchScale = 4 / zoomLevel;
                }
                updatePinchRect();
            }

            /**
             * drag to the given point
             * @param dx,dy the current touch point
             */
            public synchronized void dragBy(int dx, int dy) {
                // pinchSrcRect represent the original location before drag
                // no zoom, no drag
                edgeFlags = 0;
                // Drags move only a zoomed page after a successful beginPinch. edgeFlags was
                // cleared just above, so it reports this move alone.
                if (zoomLevel == 1 || pageBitmap == null
                        || pinchSrcRect == null || downX < 0 || downY < 0) {
                    return;
                }

                // Offset from the down point, applied to the pinchSrcRect snapshot rather than to
                // the current viewRect.
                int x = dx - downX;
                int y = dy - downY;

                // On an axis where the page is narrower than the surface the page cannot move, but
                // the direction of the attempt is still recorded as an edge flag.
                if (pinchSrcRect.width() < screenWidth) {
                    if (x > 0) {
                        edgeFlags |= 2;
                    } else if (x < 0) {
                        edgeFlags |= 1;
                    }
                    x = 0;
                }

                if (pinchSrcRect.height() < screenHeight) {
                    if (y > 0) {
                        edgeFlags |= 4;
                    } else if (y < 0) {
                        edgeFlags |= 8;
                    }
                    y = 0;
                }

                if (x != 0) {
                    // Clamps so the page still covers the surface: the left edge stays at or
                    // before 0 and the right edge at or after the surface width. With pinchSrcRect
                    // from -300 to 1500 on a 1080 surface, x = 400 is cut to 300 and sets flag 2,
                    // and x = -600 is cut to 1080 - 1500 = -420 and sets flag 1.
                    if (pinchSrcRect.left + x > 0) {
                        x = -1 * pinchSrcRect.left;
                        edgeFlags |= 2;
                    }

                    if (pinchSrcRect.right + x < screenWidth) {
                        x = screenWidth - pinchSrcRect.right;
                        edgeFlags |= 1;
                    }
                }

                if (y != 0) {
                    if (pinchSrcRect.top + y > 0) {
                        y = -1 * pinchSrcRect.top;
                        edgeFlags |= 4;
                    }

                    if (pinchSrcRect.bottom + y < screenHeight) {
                        y = screenHeight - pinchSrcRect.bottom;
                        edgeFlags |= 8;
                    }
                }

                viewRect = new Rect(pinchSrcRect.left + x,
                                    pinchSrcRect.top + y,
                                    pinchSrcRect.right + x,
                                    pinchSrcRect.bottom + y);  
                computeSrcRect();
                redraw();
            }

            /**
             * end of pinch zoom
             */
            public void commitPinch() {
                // make sure we have a bitmap and is on standby
                if (pageBitmap == null || pageLoading) {
                    return;
                }

                // Folds the live pinch into the committed zoom. A zoom level of 2 with a pinch of
                // 1.5 becomes 3.
                zoomLevel *= pinchScale;
                pinchScale = 1;

                // Ending at or below 1, within 0.0001 for rounding, returns to fit mode. The zoom
                // becomes 1, the action bar comes back, and viewRect takes the fit size at its
                // current top-left corner, which startFling then moves back to the centre.
                if((get_Scale() - 0.0001f) <= 1) {
                    zoomLevel = 1;
                    if (controls != null) {
                        controls.setMode(ControlBar.SHOW_CONTROL);
                    }

                    // Return to Fit Mode
                    Rect fitRect = computeFitRect();
                    if(fitRect == null || viewRect ==null) {
                        Logger.error("");
                        viewRect = null;
                        return;
                    }
                    viewRect = new Rect(
                              viewRect.left
                            , viewRect.top
                            , viewRect.left + fitRect.width()
                            , viewRect.top + fitRect.height());
                    computeSrcRect();

                    // Force Refresh ImageView
                    redraw();

                } else {
                    // Still zoomed, so the zoom buttons show instead of the action bar.
                    if (controls != null) {
                        controls.setMode(ControlBar.SHOW_ZOOMING);
                    }
                }

                // Both branches animate the page back within bounds.
                startFling();
            }

            /**
             * pinch zoom out by scaleFactor
             * @param scaleFactor the scale factor for transformation
             */
            public void pinchZoomOut(float scaleFactor) {
                if (pageBitmap == null || viewRect ==null || pageLoading
                        || scaleFactor <= 0 || scaleFactor >= 1
                        || get_Scale() - 0.0001f <= 1) { // float point warning
                    return;
                }

                // Clamped so zoomLevel × pinchScale is never below 1. With zoomLevel 2 and
                // scaleFactor 0.3 the product 0.6 is raised with pinchScale = 1 / 2 = 0.5.
                pinchScale = scaleFactor;
                if (get_Scale() < 1) {
                    pinchScale = 1 / zoomLevel;
                }
                updatePinchRect();
            }

            /**
             * cancel the scroll command
             */
            public void cancelScroll() {
                // Clearing both flags also stops a handler whose message is already running,
                // because both handlers check their flag before doing anything.
                if(scrollHandler != null) {
                    zooming = false;
                    scrolling = false;
                    scrollHandler.removeMessages(1);
                    scrollHandler.removeMessages(2);
                }
            }

            /**
             * True during either animation. The zoom buttons and the print button ignore clicks
             * while it holds.
             */
            public boolean isScrolling() {
                return scrolling || zooming;
            }

            /**
             * Keep the page within the screen bounds
             */
            public void applyScrollOffset() {
                // Moves viewRect at once by the full offset from computeScrollOffset, unlike
                // startFling, which spreads the offset over steps. With nothing to move it only
                // redraws.
                if(viewRect == null) {
                    Logger.error("");
                    return;
                }

                scrollOffset = computeScrollOffset();
                if(scrollOffset == null) {
                    Logger.error("");
                    return;
                }

                if(scrollOffset.dx == 0 && scrollOffset.dy == 0) {
                    redraw();
                    return;
                }


                viewRect = new Rect( viewRect.left + scrollOffset.dx
                                   , viewRect.top + scrollOffset.dy
                                   , viewRect.right + scrollOffset.dx
                                   , viewRect.bottom + scrollOffset.dy);
                computeSrcRect();
                redraw();
            }

            /**
             * Zoom relative to the fit size, without fitScale. A value of 1 means the page is
             * shown fitted, which the item-click listener checks before toggling the controls.
             */
            public float get_Scale() {
                return zoomLevel * pinchScale;
            }

            public int get_ScreenHeight() {
                return screenHeight;
            }

            public int get_ScreenWidth() {
                return screenWidth;
            }

            public void startFling() {
                if (isScrolling()) {
                    return;
                }

                // Nothing to do when the page is already in bounds or no viewRect exists.
                scrollOffset = computeScrollOffset();
                if (scrollOffset == null ||
                        (scrollOffset.dx == 0 && scrollOffset.dy == 0)) {
                    return;
                }

                // Stops any earlier animation before its handler is replaced.
                cancelScroll();
                scrollHandler = new Handler() {
                    // No more than 12 Steps
                    private int steps = 0;

                    @Override
                    public void dispatchMessage(Message msg) {
                        // The scrolling flag is checked first, so cancelScroll stops the fling
                        // even for a message already delivered.
                        if (!scrolling || viewRect == null || scrollOffset == null) {
                            return;
                        }

                        // Message 1 moves the page one step and queues itself again 1 ms later.
                        // After 12 steps, message 2 applies the remainder and ends. From the
                        // ScrollOffset example, dx = 100 moves 8 pixels twelve times and then 4.
                        if (msg.what == 1) {
                            if (steps >= 12) {
                                scrollHandler.sendEmptyMessageDelayed(2, 1);
                                return;
                            }

                            viewRect = new Rect(viewRect.left + scrollOffset.stepX
                                              , viewRect.top + scrollOffset.stepY
                                              , viewRect.right + scrollOffset.stepX
                                              , viewRect.bottom + scrollOffset.stepY);
                            computeSrcRect();
                            // Redraw
                            redraw();
                            scrollHandler.sendEmptyMessageDelayed(1, 1);
                            steps++;
                        } else if (msg.what == 2) {
                            viewRect = new Rect(viewRect.left + scrollOffset.remX
                                              , viewRect.top + scrollOffset.remY
                                              , viewRect.right + scrollOffset.remX
                                              , viewRect.bottom + scrollOffset.remY);
                            computeSrcRect();
                            // Redraw
                            redraw();
                            scrolling = false;
                        } else {
                            super.dispatchMessage(msg);
                        }
                    }
                };
                // The flag must be set before the first message, which the handler would otherwise
                // drop.
                scrolling = true;
                scrollHandler.sendEmptyMessage(1);
            }

            public void startAutoZoom() {
                if (isScrolling()) {
                    return;
                }

                // Zooms from the current scale back to 1 in six equal zoomOut calls 13 ms apart,
                // plus one final call. From scale 4, startScale is 3 and each step 0.5, giving
                // 3.5, 3, 2.5, 2, 1.5 and 1. The final call then finds the floor reached and
                // changes nothing.
                startScale = get_Scale() - 1;
                cancelScroll();
                scrollHandler = new Handler() {
                    // 6 Steps
                    private int steps = 0;
                    // Fixed when the handler is built, from startScale set just above.
                    private float stepSize = startScale / 6;

                    @Override
                    public void dispatchMessage(Message msg) {
                        if (!zooming) {
                            return;
                        }

                        if (msg.what == 1) {
                            if (steps >= 6) {
                                scrollHandler.sendEmptyMessageDelayed(2, 13);
                                return;
                            }

                            zoomOut(stepSize);
                            scrollHandler.sendEmptyMessageDelayed(1, 13);
                            steps++;
                        } else if (msg.what == 2) {
                            zoomOut(stepSize);
                            zooming = false;
                        } else {
                            super.dispatchMessage(msg);
                        }
                    }
                };
                // As with the fling, the flag must be set before the first message is sent.
                zooming = true;
                scrollHandler.sendEmptyMessage(1);
            }

            /**
             * Redraw PageView
             */
            public void redraw() {
                // Check SurfaceView State
                if(holder == null || pageBitmap == null
                || pageBitmap.getWidth() <= 0 || pageBitmap.getHeight() <= 0
                || srcRect == null || dstRect == null
                || screenWidth <= 0 || screenHeight <= 0) {
                    return;
                }

                // Draw(LockCanvas&Unlock)
                Canvas canvas = holder.lockCanvas();
                // lockCanvas may return null when the surface is not ready, and then this frame is
                // skipped.
                if(canvas != null) {
                    // Fills the whole surface with a fixed colour before drawing, so nothing of an
                    // earlier frame shows around dstRect.
                    canvas.drawRGB(0xf1, 0xe5, 0xd4);
                    canvas.drawBitmap(pageBitmap, srcRect, dstRect, null);
                    holder.unlockCanvasAndPost(canvas);
                    setFocusable(false);
                }
            }

            public boolean isControlsVisible() {
                // Reports the action-bar state that setMode last set, or false before bind has
                // built the control bar.
                return controls == null ? false : controls.controlsVisible;
            }

            /**
             * The size is read from a locked canvas rather than from the width and height
             * parameters. Only when a canvas is obtained does the page fit and draw.
             */
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                    int width, int height) {
                // Obtain the Reference of the SurfaceView
                this.holder = holder;
                Canvas canvas = this.holder.lockCanvas();
                if(canvas != null) {
                    screenWidth = canvas.getWidth();
                    screenHeight = canvas.getHeight();
                    this.holder.unlockCanvasAndPost(canvas);

                    // Ready to Redraw
                    fitPage();
                }
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Drops the bitmap so the next fitPage decodes it again. The holder and size are
                // kept.
                pageBitmap = null;
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // With the bitmap null, redraw returns before locking the canvas of the destroyed
                // surface.
                pageBitmap = null;
            }
        }

        /**
         * the control bar for the gallery
         */
        class ControlBar {

            /**
             * Modes for setMode. SHOW_CONTROL shows the action bar and hides the zoom buttons,
             * SHOW_ZOOMING does the reverse, and SHOW_ALL swaps whichever is showing.
             */
            public static final int SHOW_ALL = 1;
            public static final int SHOW_CONTROL = 2;
            public static final int SHOW_ZOOMING = 3;
            /**
             * Length in ms of every fade. It is also the window within which a new fade starts
             * from a partial alpha.
             */
            private static final double ANIMATION_TIME = 1000;
            /**
             * Time of the last setMode call. At 0 the elapsed time is huge, so show fades start
             * from 0 and hide fades from 1.
             */
            private double animStart;
            private boolean allowEdit;
            private boolean showButtons;
            private LinearLayout actionLayout;
            private ZoomControls zoomControls;
            private View pdfButton;
            private TextView editButton;
            private TextView pageLabel;
            private Animation showAnimation;
            private Animation hideAnimation;
            /**
             * True while the action bar rather than the zoom buttons is the shown part.
             */
            public boolean controlsVisible;

            /**
             * Construct the ControlBar Object
             * @param view the root view of the control bar
             * @param showButtons indicates whether the print button should be shown
             * @param allowEdit indicates whether the edit button should be shown
             */
            public ControlBar(View view, boolean showButtons, boolean allowEdit) {
                this.showButtons = showButtons;

                this.allowEdit = allowEdit;

                this.actionLayout = (LinearLayout) view
                        .findViewById(R.id.ResultActionLayout);

                this.pdfButton = view.findViewById(R.id.btnPDFPrint);

                // The print button prints every page. For printTarget 4 with paperSize 18, it
                // first lets showPaperSizeDialogIfNeeded stop it when a dialog had to be shown.
                if (this.showButtons) {
                    this.pdfButton.setVisibility(View.VISIBLE);
                    this.pdfButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ignore clicks while the page is scrolling
                            PageView pageView = (PageView) gallery
                                    .getSelectedView();
                            // Print is ignored while the selected page is animating.
                            if (pageView.isScrolling()) {
                                return;
                            }
                            
                            if ((printTarget == 4) &&
                                    (paperSize == 18)) {
                                if (showPaperSizeDialogIfNeeded(18)) {
                                      return;
                                }
                             }
                            // Started without a result request, so onActivityResult does not mark
                            // a return from printing on this path. For printTarget 0, startPrint
                            // also finishes this activity.
                            Intent intent = new Intent(ViewerActivity.this, PrinterMainActivity.class);

                            startPrint(pagePaths, intent, false);
                        }
                    });
                } else {
                    this.pdfButton.setVisibility(View.GONE);
                }

                // setup edit button
                this.editButton = (TextView) view.findViewById(R.id.btnEditContents);
                if (this.allowEdit) {
                    this.editButton.setVisibility(View.VISIBLE);
                    this.editButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // check whether the printer supports the paper size
                            if ((printTarget == 4) &&
                                    (paperSize == 18)) {
                                if (showPaperSizeDialogIfNeeded(18)) {
                                      return;
                                }
                             }
                            // Pages are passed to the edit screen as file URIs built from the
                            // gallery's page paths.
                            ArrayList<Uri> list = new ArrayList<Uri>();
                            list.clear();
                            for(int i=0; i<pagePaths.length; i++){
                                list.add(Uri.parse("file://"+pagePaths[i]));
                            }

                            Intent intent = new Intent(ViewerActivity.this, EditContentsActivity.class);
                            // set the picture path
                            intent.putExtra("params.EDIT_CONTENTS_URI", list);

                            // set the text area and print setting information
                            intent.putParcelableArrayListExtra("param.CONTENTS_TEXT_AREA", textAreas);
                            // Print settings and text areas are passed on as read from the start
                            // intent, and the viewer then finishes.
                            intent.putExtra("param.CONTENTS_PAPER_SIZE", paperSize);
                            intent.putExtra("param.CONTENTS_MEDIA_TYPE", mediaType);
                            intent.putExtra("param.CONTENTS_BORDER", border);
                            intent.putExtra("param.CONTENTS_ALIGNMENT", alignment);

                            startActivity(intent);
                            finish();
                        }
                    });
                } else {
                    this.editButton.setVisibility(View.GONE);
                }

                // Gallery Zoom Control
                this.zoomControls = (ZoomControls) view
                        .findViewById(R.id.ZoomCtrl);
                // The zoom buttons start hidden. setMode shows them only in zoom mode.
                this.zoomControls.setVisibility(View.GONE);
                this.zoomControls.setOnZoomInClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Clicks are ignored while the buttons are hidden and while the selected
                        // page is animating.
                        if (gallery == null
                                || zoomControls.getVisibility() == View.GONE) {
                            return;
                        }

                        PageView pageView = (PageView) gallery
                                .getSelectedView();

                        if(pageView.isScrolling() == false) {
                            pageView.zoomInStep();
                        }
                    }
                });
                this.zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                if (gallery == null
                                        || zoomControls.getVisibility() == View.GONE) {
                                    return;
                                }
                                PageView pageView = (PageView) gallery
                                        .getSelectedView();

                                if(pageView.isScrolling() == false) {
                                    pageView.zoomOutStep();
                                }
                            }
                        });

                this.pageLabel = (TextView) view.findViewById(R.id.current_page);

                // When there is a print or edit button to show, the bar gets a background and the
                // page label moves left.
                if (this.showButtons || this.allowEdit) {

                	this.actionLayout.setBackgroundResource(R.drawable.s03_08);
                	this.pageLabel.setGravity(Gravity.LEFT);
                }
                setMode(SHOW_CONTROL);

                // setMode stamps animStart, so it is reset to 0 here. bind's following setMode
                // then fades from the full start values.
                this.animStart = 0;
            }

            // Start alpha of the hide animation (depends on how long ago the last animation started)
            private float fadeInAlpha() {
                // A hide fade started 250 ms after the last setMode begins at 0.25. From 1000 ms
                // on it begins at 1.
                double delta = (System.currentTimeMillis() - this.animStart);
                if (delta > ControlBar.ANIMATION_TIME) {
                    return 1.0f;
                }

                return (float) (delta / ControlBar.ANIMATION_TIME);
            }

            /**
             * hide the control bar
             */
            private void hideActions() {
                // The print button is hidden with the bar, and showActions decides again whether
                // to show it.
                this.actionLayout.setAnimation(this.hideAnimation);
                this.actionLayout.setVisibility(View.GONE);
                this.pdfButton.setVisibility(View.GONE);
            }

            /**
             * hide zoom mode
             */
            private void hideZoom() {
                this.zoomControls.setAnimation(this.hideAnimation);
                this.zoomControls.setVisibility(View.GONE);
            }

            // Start alpha of the show animation (depends on how long ago the last animation started)
            private float fadeOutAlpha() {
                // A show fade started 250 ms after the last setMode begins at 0.75. From 1000 ms
                // on it begins at 0.
                double delta = (System.currentTimeMillis() - this.animStart);
                if (delta > ControlBar.ANIMATION_TIME) {
                    return 0.0f;
                }

                return 1.0f - (float) (delta / ControlBar.ANIMATION_TIME);
            }

            public View getPdfButton() {
                return this.pdfButton;
            }

            /**
             * show the control bar
             */
            private void showActions() {
                // In function 1, the scan-result mode chosen in readStartIntent, the action bar is
                // never shown.
                if (function == 1) {
                    hideActions();
                    return;
                }

                this.actionLayout.setAnimation(this.showAnimation);
                this.actionLayout.setVisibility(View.VISIBLE);

                if (this.showButtons == true) {
                    this.pdfButton.setVisibility(View.VISIBLE);

                    // The NFC icon follows the device NFC setting each time the bar is shown with
                    // a print button.
                    findViewById(R.id.nfc_icon)
                            .setVisibility(
                                    DeviceSettingsHelper.isNfcOn(ViewerActivity.this)
                                            ? View.VISIBLE : View.INVISIBLE);
                } else {
                    this.pdfButton.setVisibility(View.GONE);
                }
            }

            /**
             * show zoom control
             */
            private void showZoom() {
                this.zoomControls.setAnimation(showAnimation);
                this.zoomControls.setVisibility(View.VISIBLE);
            }

            public void setMode(int aMode) {
                // Both fades are rebuilt on every call so each starts from the alpha the previous
                // fade had reached. fillAfter keeps the end alpha.
                this.showAnimation = new AlphaAnimation(fadeOutAlpha(), 1);
                this.showAnimation.setDuration((long) ANIMATION_TIME);
                this.showAnimation.setFillAfter(true);

                this.hideAnimation = new AlphaAnimation(fadeInAlpha(), 0);
                this.hideAnimation.setDuration((long) ANIMATION_TIME);
                this.hideAnimation.setFillAfter(true);

                switch (aMode) {
                case ControlBar.SHOW_CONTROL:
                    showActions();
                    hideZoom();
                    controlsVisible = true;
                    break;
                case ControlBar.SHOW_ZOOMING:
                    hideActions();
                    showZoom();
                    controlsVisible = false;
                    break;
                default:
                    // SHOW_ALL and any other value toggle: hidden zoom buttons mean the action bar
                    // is up, so the zoom buttons are shown, and the other way round.
                    if (this.zoomControls.getVisibility() == View.GONE) {
                        hideActions();
                        showZoom();
                        controlsVisible = false;
                    } else {
                        showActions();
                        hideZoom();
                        controlsVisible = true;
                    }
                    break;
                }

                this.animStart = System.currentTimeMillis();
            }

            /**
             * set the text for page label
             */
            public void setPageText(String aText) {
                this.pageLabel.setText(aText);
            }
        }

        /**
         * The gallery and its parts are set by bind. They stay null until the first successful
         * bind, which the key and trackball handlers check for.
         */
        public Gallery gallery;
        private String[] pagePaths;
        private String pageTitleFormat;
        private PageAdapter pageAdapter;
        private ControlBar controls;
        private PinchZoomHandler multiTouchHelper;
        private GalleryGestureHandler legacyTouchHelper;
        private ProgressBar loadingBar;
        /**
         * the index of the current selected page
         */
        private int currentIndex;

        /**
         * Reads the selection into currentIndex, which is passed on to the touch helpers, then
         * refits the selected page if it was still loading. currentIndex is reset to 0 first, so
         * it reads 0 when no gallery is bound.
         */
        private void updateCurrentIndex() {
            currentIndex = 0;
            if (this.gallery == null) {
                Logger.error("");
                return;
            }

            this.currentIndex = this.gallery.getSelectedItemPosition();

            /*
             * Update UI
             * Force refresh PageView
             */
            PageView pageView = (PageView) this.gallery.getSelectedView();
            pageView.refreshIfNeeded();
        }

        /**
         * get the gallery
         * @return the gallery of result viewer
         */
        public Gallery getGallery() {
            return this.gallery;
        }

        public void bind(View view, String[] items, String pageFormat,
                boolean showPrint, boolean allowEdit) {
            // Nothing is bound when the paths, the label format or the view is null. Any earlier
            // gallery then stays in place.
            if (items == null || pageFormat == null || view == null) {
                return;
            }
            this.currentIndex = 0;
            this.pagePaths = items;
            this.pageTitleFormat = pageFormat;
            // identify and obtain the reference of the Gallery
            this.gallery = (Gallery) view.findViewById(R.id.scan_result);

            this.pageAdapter = new PageAdapter();

            this.gallery.setAdapter(this.pageAdapter);

            this.gallery.setAnimationDuration(500);

            // progress bar shown while a page is loading
            this.loadingBar = (ProgressBar)view.findViewById(R.id.page_onload);

            this.gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent,
                        View arg1, int position, long arg3) {
                    updateCurrentIndex();
                    if (controls != null) {
                        controls.setMode(ControlBar.SHOW_CONTROL);
                        String text;
                        // Chooses the label. An empty format uses the standard page-total string,
                        // a format equal to the print-image total string is filled in the same
                        // way, and any other text is shown unchanged. For the third of five pages,
                        // both formatted strings get 3 and 5.
                        if (pageTitleFormat.equals("")) {
                            text = String.format(
                                    getString(R.string.n21_1_view_page_total),
                                    currentIndex + 1, pagePaths.length);
                        } else if (getString(R.string.n7_22_print_img_total).equals(pageTitleFormat)) {
                            text = String.format(
                                    pageTitleFormat,
                                    currentIndex + 1, pagePaths.length);
                        } else {
                            text = pageTitleFormat;
                        }
                        controls.setPageText(text);
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            /*
             * Click to Show Controls
             */
            this.gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // The action bar is toggled at most once per second, and only while the selected
                // page is at fit scale.
                private long lastClickTime = 0;

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                        int arg2, long arg3) {
                    // only while the page is not zoomed
                    if (gallery != null
                            && ((PageView) gallery.getSelectedView()).get_Scale() == 1) {
                        if (lastClickTime == 0
                                || ((System.currentTimeMillis() - lastClickTime) >= 1000)) {

                            if (controls != null) {

                                controls.setMode(ControlBar.SHOW_ALL);
                            }

                            lastClickTime = System.currentTimeMillis();
                        }
                    }
                }
            });

            this.multiTouchHelper = null;
            this.legacyTouchHelper = null;
            // Multi-touch events exist from API level 5, so pinch handling is used there and older
            // devices get the single-touch gesture helper.
            if (Build.VERSION.SDK_INT >= 5 /* ECLAIR */) {
                this.multiTouchHelper = new PinchZoomHandler();
            } else {
                this.legacyTouchHelper = new GalleryGestureHandler();
            }

            this.gallery.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Each touch is handed over with the current index and the page count, for the
                    // helper to act on the selected page.
                    if (multiTouchHelper != null) {
                        return multiTouchHelper
                                .onTouch(gallery, event
                                        , currentIndex
                                        , pagePaths.length);
                    } else {
                        return legacyTouchHelper
                                .onTouch(gallery, event
                                        , currentIndex
                                        , pagePaths.length);
                    }
                }

            });

            // Setup the Control Bar
            this.controls = new ControlBar(view, showPrint, allowEdit);
            // Sets the starting mode again after construction, so the fades are built against the
            // animStart the constructor reset.
            this.controls.setMode(ControlBar.SHOW_CONTROL);
        }

        public View getActionView() {
            // The print button, which the key and trackball handlers use as the control bar's
            // focus target. Null before bind.
            return controls == null ? null : controls.getPdfButton();
        }

        public PageAdapter getPageAdapter() {
            return this.pageAdapter;
        }

    }

    /**
     * show a dialog when no printer is set or the printer does not support the paper size
     * @return true if a dialog is shown
     */
    private boolean showPaperSizeDialogIfNeeded(int paperSizePara)
    {
        // opens the printer search screen
        DialogInterface.OnClickListener searchListener = new DialogInterface.OnClickListener()
        {
    		@Override
    		public void onClick(DialogInterface dialog, int which)
     	   {
                 Intent intent = new Intent(ViewerActivity.this, SearchActivity.class);
               	 startActivity(intent);
    	   }
        };

        // Reads the stored printer on every call. No printer leads to the setting dialog, and a
        // printer whose supported sizes lack paperSizePara leads to the change dialog. A printer
        // with a null size list or with the size present gives false with no dialog.
        PrinterStore printerStore = new PrinterStore(ViewerActivity.this);
        PrinterSettings printer_settings = printerStore.getPrinter();
        if(printer_settings == null){
            // Each dialog is built once and reused until onPause drops it. The submenu name is
            // filled into the message, and searchListener opens the printer search screen.
            if(printerSettingDialog == null){
                printerSettingDialog = DialogFactory.createPaperSizeDialog(this, String.format(Locale.ENGLISH,
                        getString(R.string.n1008_15_msg_require_setting_a_printer),
                        getString(R.string.n51_3_submenu_printersetting)),
                        paperSizePara,searchListener);
            }
            if(printerSettingDialog != null){
                printerSettingDialog.show();
                return true;
            }
        }else{
            if(null != printer_settings.getSupportedPaperSizes()) {
                for (int item : printer_settings.getSupportedPaperSizes()) {
                    // A match means the printer can take the size, so the caller goes on.
                    if (item == paperSizePara) {
                        return false;
                    }
                }
                if(printerChangeDialog == null){
                    printerChangeDialog = DialogFactory.createPaperSizeDialog(this, String.format(Locale.ENGLISH,
                            getString(R.string.n1008_14_msg_require_changing_the_printer),
                            getString(R.string.n51_3_submenu_printersetting)),
                            paperSizePara,searchListener);
                }
                if(printerChangeDialog != null){
                    printerChangeDialog.show();
                    return true;
                }
            }
        }
        return false;
    }


    private void readStartIntent(Intent intent) {
        // reset the state before reading the parameters
        this.showPrint = true;
        this.shareDelete = true;
        this.rotate = true;
        this.orgPaths = null;
        this.thumbPaths = null;
        this.loadFailed = false;
        this.returnedFromPrint = false;
        this.hasTextAreas = false;
        this.nfcMsgVisible = true;
        this.orgPaths = intent.getStringArrayExtra("params.ORG_PATH");
        // Without original paths nothing can be shown. loadFailed makes a later setupViewerLayout
        // show the load-error dialog, and showAppError needs errorDialog, which onCreate builds
        // first.
        if (this.orgPaths == null) {
            this.loadFailed = true;
            Logger.error("");
            showAppError();
        } else {
            this.thumbPaths = intent.getStringArrayExtra("params.THUMB_PATH");
            if (this.thumbPaths == null) {
                this.thumbPaths = this.orgPaths;
            }

            this.function = intent.getIntExtra("params.FLG_FUNCTION", -1);
            this.printTarget = intent.getIntExtra("params.FLG_PRINT_TARGET", -1);
            // A missing function, or outside function 1 a print target other than 0 or 4, throws
            // and so fails onCreate.
            if (this.function == -1) {
                throw new IllegalArgumentException(
                        "the function is not specified");
            }

            if (this.function == 1) {
                this.title = getString(R.string.n26_1_scan_result);
            } else {
                if (this.printTarget == 0) {
                    // viewer mode
                    this.title = getString(R.string.n26_7_viewer_img);
                } else if (this.printTarget == 4) {
                    // for contents
                    this.title = getString(R.string.n1008_2_preview);
                    // These settings are read only for print target 4, with 65535 as the default
                    // for each missing integer.
                    this.paperSize =  intent.getIntExtra(
                            "param.CONTENTS_PAPER_SIZE", 65535);
                    this.mediaType =  intent.getIntExtra(
                            "param.CONTENTS_MEDIA_TYPE", 65535);
                    this.border =  intent.getIntExtra(
                            "param.CONTENTS_BORDER", 65535);
                    this.alignment =  intent.getBooleanExtra(
                            "param.CONTENTS_ALIGNMENT", false);
                } else {
                    throw new IllegalArgumentException(
                            "the print target is not specified");
                }
            }

            // Built once and kept. Message 1 refits the current page if it was still loading.
            // Message 2 shows an app-error dialog whose cancel finishes the activity.
            if (this.callbackHandler == null) {
                this.callbackHandler = new Handler(new Handler.Callback() {

                    @Override
                    public boolean handleMessage(Message message) {
                        switch (message.what) {
                        case 1:
                            galleryController.getPageAdapter().refreshCurrentPage();
                            break;
                        case 2:
                            {
                                AlertDialog dialog = DialogFactory
                                        .createOkDialog(
                                                ViewerActivity.this,
                                                getString(R.string.n17_9_app_error),
                                                getString(R.string.n17_11_msg_app_error));

                                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(
                                            DialogInterface dialog) {
                                        finish();
                                    }
                                });
                                dialog.show();
                            }
                        default:
                            break;
                        }
                        return false;
                    }

                });
            }

            // A new loader is started over the thumbnail paths on each call, and onDestroy stops
            // the latest one.
            this.pageLoader = new ImageLoader();
            this.pageLoader.start(this, this.callbackHandler, this.thumbPaths);

            this.infoText = intent.getStringExtra("params.INFO_SHOW_INFO");

            // showPrint also decides whether NFC printing is allowed and whether scanning resumes
            // after dialogs close.
            this.showPrint = intent.getBooleanExtra("params.FLAG_SHOW_PRINT",
                    true);

            // obtain the information about the text area
            this.textAreas = intent.getParcelableArrayListExtra("param.CONTENTS_TEXT_AREA");
            if ((this.textAreas != null) && (this.textAreas.size() > 0)) {
                this.hasTextAreas = true;
            } else {
                this.hasTextAreas = false;
            }

            this.shareDelete = intent.getBooleanExtra("params.FLAG_SHARE_DEL",
                    true);
            this.rotate = intent.getBooleanExtra("params.FLG_ROTATE", false);

            this.cleanFile = intent.getBooleanExtra("params.CLEAN_FILE", false);
            this.nfcEnabled = intent.getBooleanExtra("params.FLG_NFC", false);
            // The layout is bound only on this path. After a failed read, a later
            // setupViewerLayout call shows the load-error dialog instead.
            setupViewerLayout();
        }
    }

    /**
     * Set up the viewer layout and bind the gallery
     */
    private void setupViewerLayout() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated and set anew on each call. So the gallery and control bar are
        // bound again whenever the media receiver or onRegistrationChecked calls this.
        View view = inflater.inflate(R.layout.activity_viewer, (ViewGroup) null);
        setContentView(view);

        // The NFC touch message starts hidden each time the layout is rebuilt. Tapping it hides it
        // and clears nfcMsgVisible.
        nfcMsgArea = (LinearLayout) findViewById(R.id.nfc_msgArea);
        TextView msgText = (TextView) nfcMsgArea.findViewById(R.id.nfc_msg);
        msgText.setText(R.string.n69_3_nfctouch_print);
        nfcMsgArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                nfcMsgArea.setVisibility(View.GONE);
                nfcMsgVisible = false;
            }
        });

        nfcMsgArea.setVisibility(View.GONE);

        // Dialog 0 finishes the activity when dismissed, so a failed read or any missing thumbnail
        // file ends the viewer. The check stops at the first missing file.
        if(this.loadFailed == true) {
            showDialog(0);
        } else {
            // check that every page file exists
            if (thumbPaths != null) {
                for (int i = 0; i < thumbPaths.length; i++) {
                    if (!MediaUtils.fileExists(thumbPaths[i])) {
                        showDialog(0);
                        return;
                    }
                }
            }

            setTitleWithButtons(title);
            // infoText becomes the page-label format, and hasTextAreas decides whether the edit
            // button shows.
            this.galleryController.bind(view, thumbPaths, infoText,
                    this.showPrint, this.hasTextAreas);

            this.keyHandled = false;
        }
    }

    private void initErrorDialog() {
        // Builds the manager that showAppError uses. When its dialog is dismissed with result 3,
        // the activity finishes.
        errorDialog = new DialogManager(this);
        errorDialog.setWaitDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                if (errorDialog.getResult() == 3) {
                    finish();
                }
            }
        });
    }

    private void showAppError() {
        errorDialog.showWaitMessage(getString(R.string.n17_11_msg_app_error));
    }

    @Override
    public AlertDialog createRegisterDialog() {
        // Shows the base class's dialog at once and pauses NFC scanning while it is up. Dismissing
        // it resumes scanning only when printing is allowed. A null dialog is returned as it is.
        AlertDialog dialog = super.createRegisterDialog();

        if (dialog != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (showPrint) {
                        enableNfcScan();
                    }
                }
            });

            dialog.show();
            resetNfcScan();
        }
        return dialog;
    }

    @Override
    public Intent createConnectIntent(DeviceInfo extraDeviceInfo, int intentFlg, int flgFuncition, Class<?> printSettingActivity, PrinterSettings printerSettings) {

        // Without a given settings activity, IJPrintSettingActivity is used.
        if (printSettingActivity == null) {
        	printSettingActivity = IJPrintSettingActivity.class;
        }

        // The base intent gets 0 and printTarget in place of the intentFlg and flgFuncition
        // arguments. The thumbnails are then started for printing with request code 1, so
        // onActivityResult can mark the return.
        Intent intent = super.createConnectIntent(
                extraDeviceInfo, 0, printTarget, printSettingActivity, printerSettings);
        this.returnedFromPrint = false;
        startPrint(thumbPaths, intent, true);

        return intent;
    }

    @Override
    public void onRegistrationChecked() {
        // Rebuilds the layout, then registers both receivers. onPause unregisters them and clears
        // their fields.
        setupViewerLayout();

        IntentFilter intFilter = new IntentFilter();
        intFilter.addAction("jp.co.fenrovex.bsd.android.pps.intent.START_PROC");
        intFilter.addAction("jp.co.fenrovex.bsd.android.pps.intent.FAILED");
        intFilter.addAction("jp.co.fenrovex.bsd.android.pps.intent.END_PROC");

        this.processReceiver = new ProcessReceiver();

        registerReceiver(this.processReceiver, intFilter);

        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Only broadcasts with a file data URI match. A finished media scan or an unmounted volume
        // rebuilds the layout, which checks again that every page file exists.
        mediaFilter.addDataScheme("file");

        this.mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                String action = arg1.getAction();
                if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)
                        || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                    setupViewerLayout();
                }
            }
        };
        registerReceiver(this.mediaReceiver, mediaFilter);

        // The register dialog opens only for NFC launches, not right after a return from printing,
        // and not while one is already showing.
        if (!this.returnedFromPrint
                && nfcEnabled
                && (this.resultDialog == null
                || !this.resultDialog.isShowing())) {
        	this.resultDialog = createRegisterDialog();
        }

        // Contents with paper size 18 get the printer check as soon as the viewer is ready.
        if(printTarget == 4 && paperSize == 18){
            showPaperSizeDialogIfNeeded(18);
        }
    }

    /**
     * start an activity for printing the image by using the paths
     * @param paths the paths to be put into the intent as the images to print
     * @param intent the intent for starting the activity
     * @param isReboot whether the activity is started for a result
     */
    private void startPrint(String[] paths, Intent intent, boolean isReboot) {
        ArrayList<ImageData> imageDataList = new ArrayList<ImageData>();
        // Rotation flags, one per given path, all false.
        boolean[] rotatePage = new boolean[paths.length];
        for(int i=0;i<rotatePage.length;i++){
        	rotatePage[i]=false;
        }

        for (String path : paths) {
            // Empty paths are skipped. If no image remains, an app error is shown and nothing is
            // started.
            if (path.equals("")) {
                continue;
            }

            Uri pathUri = Uri.fromFile(new File(path));
            imageDataList.add(new ImageData(pathUri, getContentResolver()));
        }

        if(imageDataList.size() <= 0){
            Logger.error("");
            showAppError();
        }
        else{
            intent.putExtra("params.IMAGE_DATA", imageDataList);
            intent.putExtra("params.FLG_PRINT_TARGET", this.printTarget);
            // no page is rotated
            intent.putExtra("params.FLG_ROTATE", rotatePage);
            // The contents print settings travel with the images only for print target 4.
            if (this.printTarget == 4) {
                // set the information about the print settings
                intent.putExtra("param.CONTENTS_PAPER_SIZE", this.paperSize);
                intent.putExtra("param.CONTENTS_MEDIA_TYPE", this.mediaType);
                intent.putExtra("param.CONTENTS_BORDER", this.border);
                intent.putExtra("param.CONTENTS_ALIGNMENT", this.alignment);
            }

            // Only the path from createConnectIntent asks for a result, with request code 1.
            // onActivityResult uses it to mark the return from printing.
            if (isReboot) {
                startActivityForResult(intent, 1);
            } else {
                startActivity(intent);
            }
            
            // close current activity
            if (this.printTarget == 0) {
                finish();
            }
        }
    }
    
    @Override
    public void handleNfcIntent(Intent intent) {
        // NFC printing goes to the base class with fixed function and auto-settings extras only
        // when printing is shown and the target is not 4. Otherwise a toast says NFC touch cannot
        // be used.
        if (this.showPrint && this.printTarget != 4) {
            intent.putExtra("params.FLG_FUNCTION", 0);
            intent.putExtra("params.AUTOSETTINGS_METHOD", 3);
            super.handleNfcIntent(intent);
        } else {
            ViewUtils.showToast(this, getString(R.string.n110_8_nfc_cannot_touch));
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Starts from the base class's dialog. Ids 0 to 3 replace it.
        Dialog dialog = super.onCreateDialog(id);

        switch (id) {
        // Ids 0 and 3 return early with their own dismiss listener. Ids 1 and 2 and any base
        // dialog fall through to the listener at the end that resumes NFC scanning.
        case 0:
            // load failed
            dialog = DialogFactory.createMessageDialog(this,
                    this.getString(R.string.n15_1_load_error));

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface arg0) {
                    finish();
                }
            });
            return dialog;

        case 1:
            dialog = DialogFactory.createOkDialog(this,
                    this.getString(R.string.n17_9_app_error),
                    this.getString(R.string.n17_11_msg_app_error));
            break;

        case 2:
            // delete confirmation
            dialog = new AlertDialogBuilder(this)
                    .setMessage(R.string.n66_8_msg_delete_conv_result)
                    .setPositiveButton(R.string.n69_28_yes,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    finish();
                                }
                            })
                    .setNegativeButton(R.string.n69_29_no, null).create();
            break;
        case 3:
            // After a return from printing, dismissing the polling dialog opens the register
            // dialog if none is showing, and resumes NFC only if no register dialog is left
            // showing. Otherwise it simply resumes NFC when printing is allowed.
            dialog = DialogFactory.createPollingWaitDialog(this,
                    6000, this.pollingHandler, null);

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (returnedFromPrint) {
                        returnedFromPrint = false;
                        if (resultDialog == null || !resultDialog.isShowing()) {
                            resultDialog = createRegisterDialog();
                        }

                        if (showPrint && (resultDialog == null || !resultDialog.isShowing())) {
                            enableNfcScan();
                        }
                    } else {
                        if (showPrint) {
                            enableNfcScan();
                        }
                    }
                }
            });

            return dialog;

        }

        if (dialog != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface arg0) {
                    if (showPrint) {
                        enableNfcScan();
                    }
                }
            });
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // NFC scanning is paused each time a managed dialog is about to show, and the dismiss
        // listeners resume it.
        resetNfcScan();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        AlertDialog dialog;
        boolean handled = true;

        if (id == R.id.action_share || id == R.id.action_delete) {
            // Share and delete go through a FileActionMenu dialog chosen by the extension of the
            // first original path. The action itself runs when that dialog is dismissed.
            String flag = MediaUtils.getLowerExtension(this.orgPaths[0]);
            dialog = this.shareHelper.createMenuDialog(this, id, flag);
            if (dialog != null) {
                if (id == R.id.action_share) {
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (showPrint) {
                                enableNfcScan();
                            }

                            try {
                                int curIndex = 0;

                                // With one original, that one is shared. Otherwise the gallery's
                                // selected position indexes orgPaths directly.
                                if (orgPaths.length != 1) {
                                    curIndex = galleryController.getGallery()
                                            .getSelectedItemPosition();
                                }

                                Intent intent = shareHelper
                                        .buildShareIntent(orgPaths[curIndex]);
                                if (intent != null) {
                                    intent.putExtra("params.PARAMS_RESTORE_WIFI",
                                            true);

                                    launchIntent(intent, true, false);
                                }
                            } catch (Exception e) {
                                // Any failure, including an index outside orgPaths, is logged and
                                // shown as dialog 1.
                                Logger.error(e.toString());
                                showDialog(1);
                            }
                        }
                    });
                } else if (id == R.id.action_delete) {
                    // delete
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (showPrint) {
                                enableNfcScan();
                            }

                            // Only a confirmed dialog starts DeleteFileService, which gets every
                            // original path. ProcessReceiver then reacts to the process
                            // broadcasts.
                            if (DialogFactory.isConfirmed()) {
                                Intent intent = new Intent(ViewerActivity.this,
                                        DeleteFileService.class);
                                intent.putExtra("params.ORG_PATH", orgPaths);

                                startService(intent);
                            }
                        }
                    });
                }

                dialog.show();
                // NFC scanning is paused while the share or delete dialog is up, and its dismiss
                // listener resumes it.
                resetNfcScan();
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is set, and readStartIntent
        // below calls setContentView through setupViewerLayout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        super.onCreate(savedInstanceState);
        // This must run before readStartIntent, which calls showAppError. That call needs
        // errorDialog to exist when the path extra is missing.
        this.initErrorDialog();

        // Built here so that ProcessReceiver can show it as soon as it is registered.
        this.processingDialog = DialogFactory.createProgressDialog(this, getString(R.string.n24_3_msg_processing), false);
        // Share and delete menu helper, used by onOptionsItemSelected.
        this.shareHelper = new FileActionMenu(this, 1);

        readStartIntent(getIntent());
    }

    @Override
    public void onPause() {
        super.onPause();


        // Cached paper-size dialogs are dismissed and dropped, so the next check builds them
        // again.
        if(this.printerSettingDialog != null){
            if(this.printerSettingDialog.isShowing()){
                this.printerSettingDialog.dismiss();
            }
            this.printerSettingDialog = null;
        }
        if(this.printerChangeDialog != null){
            if(this.printerChangeDialog.isShowing()){
                this.printerChangeDialog.dismiss();
            }
            this.printerChangeDialog = null;
        }
        // Receivers are unregistered and their fields cleared, so a later onPause without a new
        // registration does not unregister them again.
        if (this.processReceiver != null) {
            unregisterReceiver(this.processReceiver);
            this.processReceiver = null;
        }

        if (this.mediaReceiver != null) {
            unregisterReceiver(this.mediaReceiver);
            this.mediaReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The loader is stopped on every destroy, configuration restarts included. The deletion
        // below runs only when the activity is finishing.
        if (this.pageLoader != null) {
            this.pageLoader.stopLoading();
        }
        if (!isFinishing()) {
            return;
        }

        // Only the first original path is deleted, and only when CLEAN_FILE was set and that path
        // contains the app's temporary directory name. A failed delete is only logged.
        if (this.orgPaths == null
                || !this.cleanFile
                || this.orgPaths.length <= 0
                || !this.orgPaths[0].contains(AppConstants.TEMP_DIR)) {
            return;
        }

        try {
            MediaUtils.deleteFile(this.orgPaths[0]);

        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes only from the createConnectIntent path of startPrint. The flag is
        // read by onRegistrationChecked and by the dismiss of dialog 3.
        if(requestCode == 1) {
            this.returnedFromPrint = true;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // After one handled key-down, repeats go to default handling until the key-up clears
            // keyHandled.
            if (keyHandled) {
                return super.dispatchKeyEvent(event);
            }

            Gallery gallery = this.galleryController.getGallery();
            View controlBar = galleryController.getActionView();
            // Until the gallery and the print button exist, keys get default handling.
            if (gallery == null || controlBar == null) {
                return super.dispatchKeyEvent(event);
            }

            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:

                // Moves one page left or right within 0 to count - 1. On page 0 the left key gives
                // -1 and is dropped, but the key is consumed either way.
                int delta = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ?
                        -1 : 1;
                keyHandled = true;
                delta += gallery.getSelectedItemPosition();
                if( (delta + 1 <= gallery.getCount()) && (delta >= 0)){
                    gallery.setSelection(delta);
                }
            return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Down moves focus to the print button only while it is visible. Up always returns
                // focus to the gallery.
                if (controlBar.getVisibility() == View.VISIBLE) {
                    keyHandled = true;
                    controlBar.requestFocus();
                }

                return true;

            case KeyEvent.KEYCODE_DPAD_UP:
                keyHandled = true;
                gallery.requestFocus();
                return true;
            }
        } else {
            keyHandled = false;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        Gallery gallery = galleryController.getGallery();
        View controlBar = galleryController.getActionView();
        if (gallery == null || controlBar == null) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // A move counts as horizontal when |x| exceeds 1.1 × |y|, and it becomes a gallery
            // fling.
            if(Math.abs(event.getX()) > Math.abs(event.getY()) * 1.1) {
                gallery.requestFocus();

                // simulate a onFling with a constant velocity
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // The fling speed is the screen width × 2 / scaledDensity, with the sign of the
                // move. A 1080-pixel-wide screen with scaledDensity 2 gives 1080 either way.
                float velocity = 2 / metrics.scaledDensity;
                if(event.getX() < 0) {
                    velocity = -1f * velocity;
                }

                gallery.onFling(null, null, metrics.widthPixels * velocity, 0);

            } else {
                // A vertical move up focuses the gallery. A move down focuses the print button
                // when it is visible.
                if(event.getY() < 0) {
                    gallery.requestFocus();
                } else {
                    if(controlBar.getVisibility() == View.VISIBLE) {
                        controlBar.requestFocus();
                    }
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A running fling or auto zoom is stopped, because its steps were computed from the old
        // surface size. A failure, such as having no selected page, is only logged.
        try {
            GalleryController.PageView pageView = (GalleryController.PageView) this.galleryController
                    .getGallery().getSelectedView();

            // cancel auto scroll in the process of configuration-changing
            pageView.cancelScroll();
        } catch (Exception e) {
            Logger.error("");
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sets the window's pixel format to 32-bit RGBA.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Handles the three process broadcasts registered in onRegistrationChecked. Start shows the
     * processing dialog. Failure or end closes it if it is showing and finishes the activity, and
     * end also shows a toast saying the deletion is done.
     */
    private class ProcessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("jp.co.fenrovex.bsd.android.pps.intent.START_PROC")) {
                processingDialog.show();
            } else if (action.equals("jp.co.fenrovex.bsd.android.pps.intent.FAILED")
                    || action.equals("jp.co.fenrovex.bsd.android.pps.intent.END_PROC")) {
                if (action.equals("jp.co.fenrovex.bsd.android.pps.intent.END_PROC")) {
                    ViewUtils.showToast(ViewerActivity.this, R.string.n21_7_msg_delete_done);
                }
                if (processingDialog.isShowing()) {
                    DialogFactory.dismissSafely(processingDialog);
                }
                finish();
            }
        }
    }
}
