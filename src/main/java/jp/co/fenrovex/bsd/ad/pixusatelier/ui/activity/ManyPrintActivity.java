/*
 * Builds the various-print menu with up to four buttons: category, trial paper, favorites and
 * history. Each click stores a counter in AlmManager, then opens either ContentsActivity with a
 * menu URL or ContentsListActivity with a save type. The trial paper button appears only when a
 * stored printer's device id maps to protocol 1. On every resume a NoticeLoader runs and shows a
 * new mark on the category button when category notices arrive.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.application.AlmManager;
import jp.co.fenrovex.bsd.ad.pixusatelier.content.NoticeLoader;
import jp.co.fenrovex.bsd.ad.pixusatelier.content.WebHelper;
import jp.co.fenrovex.bsd.ad.sdk.core.capability.ClssFunctionMapper;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterSettings;
import jp.co.fenrovex.bsd.ad.sdk.extension.printer.PrinterStore;

public class ManyPrintActivity extends NfcBaseActivity2 {

    /**
     * Puts the icon and text into the layout's R.id.icon and R.id.text children and sets the
     * listener on the whole layout, so the entire item is clickable; a missing layout is logged
     * and skipped.
     */
    private void addMenuButton(int viewId, int iconId, int textId, View.OnClickListener listener) {
        LinearLayout layout = (LinearLayout) findViewById(viewId);
        if (layout == null) {
            Logger.error("");
            return;
        }

        ImageView iconBtn = (ImageView) layout.findViewById(R.id.icon);
        iconBtn.setImageResource(iconId);
        TextView textBtn = (TextView) layout.findViewById(R.id.text);
        textBtn.setText(textId);
        layout.setOnClickListener(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manyprint);

        String title = getString(R.string.n1001_3_various_print);
        setTitleWithButtons(title);

        addMenuButton(R.id.categorybutton,  R.drawable.s06_05_category,
                R.string.n1004_1_select_from_category, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores ShowCat1, then opens ContentsActivity with menu URL index 1 under
                // params.CONTENTS_LINK_URL.
                AlmManager.getInstance()
                .setIntValue("ShowCat1", 1)
                .flush();
                Intent intent = new Intent(ManyPrintActivity.this, ContentsActivity.class);
                intent.putExtra("params.CONTENTS_LINK_URL",
                        WebHelper.getMenuUrl(1));
                startActivity(intent);
            }
        });

        // getPrinter can return null, and the short-circuit keeps getDeviceId from being called on
        // it; a null printer or any protocol other than 1 hides the trial paper button.
        PrinterSettings psettings = new PrinterStore(this).getPrinter();
        if (psettings != null
                && ClssFunctionMapper.getProtocol(psettings.getDeviceId()) == 1) {
                  addMenuButton(R.id.testbutton,  R.drawable.s06_06_testmedia,
                          R.string.n1004_2_use_trial_paper, new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  // Same flow with ShowCat2 and menu URL index 2.
                  AlmManager.getInstance()
                  .setIntValue("ShowCat2", 1)
                  .flush();
                  Intent intent = new Intent(ManyPrintActivity.this, ContentsActivity.class);
                  intent.putExtra("params.CONTENTS_LINK_URL",
                          WebHelper.getMenuUrl(2));
                  startActivity(intent);
              }
          });
        } else {
            View testBtn = findViewById(R.id.testbutton);
            testBtn.setVisibility(View.GONE);
        }

        addMenuButton(R.id.favoritebutton,  R.drawable.s06_07_favorite,
                R.string.n1004_3_favorite, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlmManager.getInstance()
                .setIntValue("ShowCat3", 1)
                .flush();
                // Favorites and history both open ContentsListActivity; favorites passes save type
                // 0 and history passes 1.
                Intent intent = new Intent(ManyPrintActivity.this, ContentsListActivity.class);
                intent.putExtra("params.CONTENTS_SAVE_TYPE", 0);
                startActivity(intent);
            }
        });

        addMenuButton(R.id.logbutton,   R.drawable.s06_08_log,
                R.string.n1004_4_history, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlmManager.getInstance()
                .setIntValue("ShowCat4", 1)
                .flush();
                Intent intent = new Intent(ManyPrintActivity.this, ContentsListActivity.class);
                intent.putExtra("params.CONTENTS_SAVE_TYPE", 1);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new loader is created on each resume with false as its first argument and a Handler
        // bound to the main thread, where onResume runs.
        NoticeLoader noticeLoader = new NoticeLoader(
                false, this, new Handler(), new NoticeLoader.NoticeListener() {
            @Override
            public void onNoticesLoaded(ArrayList<NoticeLoader.NoticeKind> updatedList) {
                // Only CATEGORY makes the new mark visible and other kinds are ignored; nothing
                // here hides the mark again.
                for (NoticeLoader.NoticeKind kind : updatedList) {
                    switch (kind) {
                        case CATEGORY:
                            // カテゴリNEWマーク表示
                            findViewById(R.id.newmarkForContents).setVisibility(View.VISIBLE);
                            break;

                        default:
                            break;
                    }
                }
            }

            @Override
            public void onClosed() {
                // ignore
            }
        });

        noticeLoader.startLoading();
    }
}
