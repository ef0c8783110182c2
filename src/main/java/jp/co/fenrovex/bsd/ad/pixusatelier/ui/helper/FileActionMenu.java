/*
 * Backs the file list's menu actions with dialogs for choosing a view category, picking an app to
 * share a file with, confirming deletion and browsing folders. The chosen category code and folder
 * path are kept in the "menu_category" preferences, under image keys or document keys, and
 * restored by the constructor. The share flow runs in two steps: createShareDialog gathers
 * matching activities and, once the user taps one, stores a component-targeted intent, which
 * buildShareIntent later fills with the file. The folder dialog shares folderPaths with
 * loadFolders and FolderAdapter. Callers read isCompleted after a dialog closes to learn whether
 * the user confirmed.
 */
package jp.co.fenrovex.bsd.ad.pixusatelier.ui.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import jp.co.fenrovex.bsd.ad.pixusatelier.R;
import jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog.DialogFactory;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.dialog.common.CommonDialogFactory.AlertDialogBuilder;
import jp.co.fenrovex.bsd.ad.sdk.extension.resources.ResourceArrays;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.AppConstants;

public class FileActionMenu {
    /**
     * Category code from imageCategoryCodes or docCategoryCodes. The constructor replaces the -1
     * start value, and indexToCategory can set it back to -1 for an out-of-range list position.
     */
    private int category = -1;
    /**
     * Folder persisted for the current view type. It is returned by getSavedPath and is also the
     * path of category code 5.
     */
    private String savedPath = "";
    /**
     * Folder currently listed in the folder dialog; it becomes savedPath only when the user
     * presses OK.
     */
    private String browsePath = "";
    /**
     * Cleared when a dialog is shown or cancelled and set true only when a category pick or folder
     * OK finishes, so callers poll it through isCompleted.
     */
    private boolean completed;
    /**
     * Entry 0 is the up-folder label and the rest are absolute subfolder paths; list positions in
     * the folder dialog index this list directly.
     */
    private ArrayList<String> folderPaths = new ArrayList<String>();
    private FolderAdapter folderAdapter;
    private SharedPreferences preferences;
    private TextView pathView;
    private String upFolderLabel;
    /**
     * Category codes for images, where array position is the row position in the "list_groupimg"
     * list, so row 3 maps to code 3.
     */
    private int[] imageCategoryCodes = {0, 1, 2, 3, 4, 5};
    /**
     * Category codes for documents, where row 1 maps to code 6 and row 3 to code 5; codes 1, 2 and
     * 4 exist only for images.
     */
    private int[] docCategoryCodes = {0, 6, 3, 5};

    /**
     * 0 selects the image preference keys, and any other value selects the document keys.
     */
    private int viewType;

    /**
     * Activities that can take the shared file, kept parallel to shareActions; null means no query
     * has yet returned a list.
     */
    private List<ResolveInfo> shareActivities = null;
    /**
     * For each entry of shareActivities at the same index, the intent action under which that
     * activity was found.
     */
    private ArrayList<String> shareActions = new ArrayList<String>();
    private String sharePackage;
    /**
     * Explicit intent for the app the user tapped; it stays null until a tap, and buildShareIntent
     * returns null while it is null.
     */
    private Intent shareIntent;
    private AlertDialog shareDialog;
    private String shareMimeType;


    public FileActionMenu(Context context, int type) {
        viewType = type;
        browsePath = "";

        preferences = context.getSharedPreferences("menu_category", Context.MODE_PRIVATE);
        if (viewType == 0) {
            // Both types default to code 5 when nothing is stored.
            category = preferences.getInt("view_category_img", 5);
            // The MIME type here only selects the image table; a stored code missing from it falls
            // back to 0.
            if (category < 0 || categoryToIndex("image/jpeg", category) < 0) // image/jpeg is exist all category
                category = 0;
            savedPath = preferences.getString("view_path_img", AppConstants.DEFAULT_FOLDER);
            // An empty stored image path is replaced by the default folder; the document path gets
            // the same replacement later, in createFolderDialog.
            if (savedPath.equals(""))
                savedPath = AppConstants.DEFAULT_FOLDER;
        } else {
            category = preferences.getInt("view_category_doc",5);
            // A document code not in docCategoryCodes, such as 2, falls back to 0.
            if (category < 0 || categoryToIndex("application/pdf", category) < 0) // PDF is exist all category
                category = 0;
            savedPath = preferences.getString("view_path_doc", AppConstants.DEFAULT_FOLDER);
        }
    }

    /**
     * Create dialog for the given menu item
     * @param act Owner activity
     * @param menuId Menu identifier
     * @param mimeType File mime-type
     * @return dialog   Dialog window
     */
    public AlertDialog createMenuDialog(Activity act, int menuId, String mimeType) {
        AlertDialog dialog = null;
        // Unknown menu ids return null, so the caller must check before showing the dialog.
        switch (menuId) {
        case R.id.action_select_category:
            dialog = createCategoryDialog(act, mimeType);
            break;
        case R.id.action_share:
            dialog = createShareDialog(act, mimeType);
            break;
        case R.id.action_delete:
            dialog = createDeleteDialog(act, mimeType);
            break;
        default:
            break;
        }

        return dialog;
    }

    private AlertDialog createCategoryDialog(Activity activity, final String mimeType) {
        AlertDialog dialog = null;
        if (activity == null || mimeType == null)
            return dialog;

        // The pattern needs at least one character after "image/", so a bare "image/" gets the
        // document list.
        String listItems[] = mimeType.matches("image/..*") ? ResourceArrays.getStringArray(activity, "list_groupimg")
                                                           : ResourceArrays.getStringArray(activity, "list_groupdoc");
        // The pre-checked row is categoryToIndex of the current code; -1 leaves no row checked.
        dialog = new AlertDialogBuilder(activity)
            .setTitle(activity.getString(R.string.n3_7_view_select))
            .setSingleChoiceItems(listItems, categoryToIndex(mimeType, category),
                    new DialogInterface.OnClickListener() {
                /**
                 * This method will be invoked when a button in the dialog is clicked.
                 *
                 * @param dialog The dialog that received the click.
                 * @param which The button that was clicked (e.g.
                 *            {@link DialogInterface#BUTTON1}) or the position
                 *            of the item clicked.
                 */
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cleared first, so an exception below leaves the pick reported as not
                    // completed.
                    completed = false;
                    try {
                        // Only list rows carry non-negative positions; button constants are
                        // negative and skip the save.
                        if (which >= 0) {
                            String path;
                            // An out-of-range row gives code -1, for which resolveCategoryPath
                            // returns an empty path.
                            category = indexToCategory(mimeType, which);
                            // For code 5 this returns the current savedPath, so picking that
                            // category keeps the folder already chosen.
                            path = resolveCategoryPath();
                            if (preferences == null) {
                                Logger.error("");
                                return;
                            }
                            SharedPreferences.Editor editor = preferences.edit();
                            // Keys are chosen by the dialog's MIME type, not by viewType.
                            if (mimeType.matches("image/..*")) {
                                editor.putInt("view_category_img", category);
                                editor.putString("view_path_img", path);
                                savedPath = path;
                            } else {
                                editor.putInt("view_category_doc", category);
                                editor.putString("view_path_doc", path);
                                savedPath = path;
                            }
                            editor.commit();
                        }
                        // Reached also when no row was saved (which < 0), so completed is then
                        // true without a change.
                        completed = true;
                    } catch (Exception e) {
                        Logger.error(e.toString());
                    }
                    // The dialog closes on every path except the early return when preferences is
                    // null.
                    dialog.dismiss();
                }
            }
            ).setNegativeButton(R.string.n6_3_cancel, new DialogInterface.OnClickListener() {
                /**
                 * This method will be invoked when a button in the dialog is clicked.
                 *
                 * @param dialog The dialog that received the click.
                 * @param which The button that was clicked (ex.
                 *            {@link DialogInterface#BUTTON1}) or the position
                 *            of the item clicked.
                 */
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    completed = false;
                }
            }).create();

        return dialog;
    }

    private AlertDialog createShareDialog(Activity activity, String mimeType) {
        AlertDialog dialog = null;
        // Share state is reset before the queries, so a previous choice never carries into this
        // dialog.
        PackageManager pm = activity.getPackageManager();
        if (pm == null || mimeType == null || mimeType.equals(""))
            return dialog;

        shareMimeType = mimeType;
        sharePackage = "";
        shareIntent = null;
        shareDialog = null;
        shareActions.clear();
        if (shareActivities != null)
            shareActivities.clear();
        shareActivities = null;

        // SEND is queried first, so an app found under several actions keeps the SEND action; VIEW
        // and EDIT only add apps whose labels are new.
        collectShareApps(pm, Intent.ACTION_SEND, mimeType);
        collectShareApps(pm, Intent.ACTION_VIEW, mimeType);
        collectShareApps(pm, Intent.ACTION_EDIT, mimeType);

        // shareActivities stays null only when every query returned null; then a message dialog is
        // shown here and null is returned.
        if (shareActivities == null) {
            DialogFactory.createMessageDialog(activity, activity.getString(R.string.n22_15_msg_no_share)).show();
        } else {
            ListView listview = new ListView(activity);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                /**
                 * Callback method to be invoked when an item in this AdapterView has
                 * been clicked.
                 * <p>
                 * Implementers can call getItemAtPosition(position) if they need to access
                 * the data associated with the selected item.
                 *
                 * @param parent The AdapterView where the click happened.
                 * @param view The view within the AdapterView that was clicked (this will be
                 *            a view provided by the adapter)
                 * @param position The position of the view in the adapter.
                 * @param id The row id of the item that was clicked.
                 */
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row position indexes shareActivities and shareActions together, which
                    // holds because collectShareApps always appends to both at once.
                    sharePackage = shareActivities.get(position).activityInfo.packageName;
                    String sharePackageName = shareActivities.get(position).activityInfo.name;
                    String act = shareActions.get(position);
                    // The intent carries the action the app was found under and names its exact
                    // activity; the file itself is added later by buildShareIntent.
                    shareIntent = new Intent(act);
                    shareIntent.setClassName(sharePackage, sharePackageName);
                    DialogFactory.dismissSafely(shareDialog);
                }
            });
            listview.setScrollingCacheEnabled(false);
            listview.setSelector(android.R.color.transparent);
            ShareAppAdapter adapter = new ShareAppAdapter(activity, shareActivities);
            listview.setAdapter(adapter);
            AlertDialog.Builder build = new AlertDialogBuilder(activity);
            build.setTitle(R.string.n22_14_share);
            // Cancel has no listener, so shareIntent stays null and buildShareIntent then returns
            // null.
            shareDialog = build.setNegativeButton(R.string.n6_3_cancel, null).create();
            shareDialog.setView(listview, 0, 0, 0, 0);
            dialog = shareDialog;
        }

        return dialog;
    }

    /**
     * Create dialog for select delete file confirmation
     * @param act Owner activity
     * @param mimeType File mime-type
     * @return dialog   Dialog window
     */
    private AlertDialog createDeleteDialog(Activity act, String mimeType) {
        AlertDialog dialog;
        // A null MIME type gets the document wording.
        if (mimeType != null && mimeType.matches("image/..*")) {
            dialog = DialogFactory.createYesNoDialog(act, R.string.n21_6_msg_delete_img);
        } else {
            dialog = DialogFactory.createYesNoDialog(act, R.string.n21_10_msg_delete_doc);
        }
        return dialog;
    }

    /**
     * Folder select dialog
     */
    public AlertDialog createFolderDialog(Context context) {
        AlertDialog dialog = null;
        if (context == null)
            return dialog;

        ListView select_folder;
        folderAdapter = null;

        upFolderLabel = context.getString(R.string.n3_13_up_folder);

        try {
            AlertDialog.Builder build = new AlertDialogBuilder(context);

            // If the saved folder cannot be listed, the default folder is loaded instead; the
            // result of that second load is not checked.
            if (savedPath.equals(""))
                savedPath = AppConstants.DEFAULT_FOLDER;
            if (!loadFolders(savedPath, upFolderLabel)) {
                savedPath = AppConstants.DEFAULT_FOLDER;
                loadFolders(savedPath, upFolderLabel);
            }

            // A trailing slash is removed except at the root, e.g. "/sdcard/Pictures/" becomes
            // "/sdcard/Pictures", so the path shown matches what getParentPath handles.
            if (!savedPath.equals("/") && (savedPath.substring(savedPath.length() -1).equals("/"))) {
                savedPath = savedPath.substring(0, savedPath.length() -1);
            }
            browsePath = savedPath;

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_select_folder, null);

            select_folder = (ListView)view.findViewById(R.id.select_folder);
            pathView = (TextView)view.findViewById(R.id.current_path);
            pathView.setText(browsePath);

            folderAdapter = new FolderAdapter(context);
            select_folder.setAdapter(folderAdapter);
            select_folder.setScrollingCacheEnabled(false);
            select_folder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                    String path;
                    // Row 0 is the up entry; getParentPath returns "" at the root, so "up" there
                    // does nothing.
                    if (pos == 0) {
                        path = getParentPath(browsePath);
                    } else {
                        path = folderPaths.get(pos);
                    }
                    if ("".equals(path)) {
                        return;
                    }
                    // browsePath moves only when the listing succeeds; a failed loadFolders leaves
                    // folderPaths, the list and the path label unchanged.
                    if (new File(path).canRead()) {
                        if (loadFolders(path, upFolderLabel)) {
                            browsePath = path;
                            folderAdapter.refresh();
                            pathView.setText(browsePath);
                        }
                    }
                }
            });

            // OK stores browsePath under the key chosen by viewType, unlike the category dialog,
            // which uses the MIME type.
            build.setPositiveButton(R.string.n7_18_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (preferences == null) {
                        Logger.error("");
                        return;
                    }

                    savedPath = browsePath;
                    SharedPreferences.Editor editor = preferences.edit();
                    if (viewType == 0) {
                        editor.putString("view_path_img", savedPath);
                    }
                    else {
                        editor.putString("view_path_doc", savedPath);
                    }
                    editor.commit();
                    completed = true;
                    dialog.dismiss();
                }
            });
            build.setNegativeButton(R.string.n6_3_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    completed = false;
                }
            });
            dialog = build.create();
            dialog.setView(view, 0, 0, 0, 0);
            // Reset on every show so an earlier OK is not reported for this showing.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    completed = false;
                }
            });
        } catch (Exception e) {
            // Any failure, such as inflating the layout, makes the method return null.
            Logger.error(e.toString());
            dialog = null;
        }

        return dialog;
    }

    /**
     * Queries activities for one action and MIME type and merges them into shareActivities,
     * skipping any whose label matches an entry already there.
     */
    private void collectShareApps(PackageManager pm, String act, String type) {
        Intent tmpIntent = new Intent(act, null);
        tmpIntent.setType(type);
        List<ResolveInfo> tmpActivities = pm.queryIntentActivities(tmpIntent, 0);
        if (tmpActivities == null)
            return;

        if (shareActivities == null) {
            // The first non-null result becomes the shared list, and later merges append to it.
            shareActivities = tmpActivities;
            shareActions.clear();
            int cnt = shareActivities.size();
            for (int i = 0; i < cnt; i++) {
                shareActions.add(act);
            }
        } else {
            for (ResolveInfo tmp : tmpActivities) {
                int i= 0;
                for (; i < shareActivities.size(); i++) {
                    // Labels are loaded again for every pair compared, so the cost grows with the
                    // product of both list sizes.
                    CharSequence l1 = tmp.loadLabel(pm);
                    CharSequence l2 = shareActivities.get(i).loadLabel(pm);

                    if (l1 != null && l2 != null && l1.equals(l2))
                        break;
                }
                // The inner loop reaching the end means no label matched, so the activity is added
                // together with its action.
                if (i == shareActivities.size()) {
                    shareActivities.add(tmp);
                    shareActions.add(act);
                }
            }
        }
    }

    /**
     * Returns the parent folder, "" for null, empty or "/". Example: "/a/b/c/" loses its slash,
     * splits into "", "a", "b", "c", and joins all but the last into "/a/b"; "/a" yields nothing
     * and becomes "/".
     */
    private String getParentPath(String path) {
        String parent = "";
        try {
            if (path == null || path.equals("") || path.equals("/"))
                return parent;
            if (path.substring(path.length() -1).equals("/"))
                path = path.substring(0, path.length() -1);

            String dirs[] = path.split("/");
            StringBuilder sb = new StringBuilder();
            for (int i= 0; i < dirs.length-1; i++) {
                // Skips the leading empty element of an absolute path and the empty parts that
                // doubled slashes produce.
                if (dirs[i].equals(""))
                    continue;
                sb.append("/" + dirs[i]);
            }

            parent = sb.toString();
            if (parent.equals(""))
                parent = "/";
        } catch (Exception e) {
            parent = "";
        }
        return parent;
    }

    private int indexToCategory(String mimeType, int index) {
        // Maps a list row to a category code; a row outside the table is caught and gives -1.
        int[] arr = mimeType.matches("image/..*") ? imageCategoryCodes : docCategoryCodes;
        int category = -1;
        try {
            category = arr[index];
        } catch (Exception ignore) {};
        return category;
    }

    /**
     * Linear search for the row of a code, -1 when the code is not in the table for this MIME
     * type.
     */
    private int categoryToIndex(String mimeType, int category) {
        int[] arr = mimeType.matches("image/..*") ? imageCategoryCodes : docCategoryCodes;
        int cnt = arr.length;
        for (int i = 0; i < cnt; i++) {
            if (arr[i] == category)
                return i;
        }
        return -1;
    }

    /**
     * Uses the category field; any code without a case, including -1, gives "".
     */
    private String resolveCategoryPath() {
        String path = "";
        switch (category) {
        case 0://全てのフォルダ
            path = "/";
            break;
        case 1:
            path = AppConstants.IMAGE_FOLDER;
            break;
        case 2:
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
            break;
        case 3://ダウンロード
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
            break;
        case 4:
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
            break;
        case 5://選択したフォルダ
            // Code 5 gives the folder picked in the folder dialog.
            path = getSavedPath();
            break;
        case 6:
            path = AppConstants.DOCUMENT_FOLDER;
            break;
        default:
            break;
        }
        return path;
    }

    /**
     * Only codes 1 and 6 have a second folder; every other code returns null.
     */
    private String resolveSecondaryPath() {
        String path = null;
        switch (category) {
        case 1:
            path = AppConstants.IMAGE_SUB_FOLDER;
            break;
        case 6:
            path = AppConstants.DOCUMENT_SUB_FOLDER;
            break;
        case 0://全てのフォルダ
        case 2:
        case 3://ダウンロード
        case 4:
        case 5://選択したフォルダ
            break;
        default:
            break;
        }
        return path;
    }

    public Intent buildShareIntent(String filePath) {
        Intent ret = null;
        if (shareIntent == null || shareActivities == null || sharePackage.equals("") ||
                filePath == null || filePath.equals(""))
            return ret;

        // Packages whose name contains this string get only the stream extra; all others also get
        // the data URI and the stored MIME type.
        if (sharePackage.contains("com.google.android.gm")) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
            shareIntent.setDataAndType(Uri.parse("file://" + filePath), shareMimeType);
        }

        ret = shareIntent;
        return ret;
    }

    public int getCategory() {
        return category;
    }

    public boolean isCompleted() {
        return completed;
    }

    public String getSavedPath() {
        return savedPath;
    }

    public String getSecondaryPath() {
        return resolveSecondaryPath();
    }

    /**
     * Caches a row's icon and name views in the row's tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView       icon;
        TextView        name;
    }

    /**
     * Reads folderPaths from the enclosing menu directly; refresh must be called after loadFolders
     * replaces the list.
     */
    private class FolderAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;

        public FolderAdapter(Context context) {
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void refresh() {
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (folderPaths != null) ? folderPaths.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // No item object is exposed; the click listener reads folderPaths by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (folderPaths == null || folderPaths.size() <= position)
                return null;

            View viewContent = convertView;
            if (viewContent == null) {
                viewContent = mInflater.inflate(R.layout.list_item_folder_layout, null);
                ViewHolder holder = new ViewHolder();

                holder.icon = (ImageView)viewContent.findViewById(R.id.image);
                holder.name = (TextView)viewContent.findViewById(R.id.folder_name);
                viewContent.setTag(holder);
            }

            ViewHolder holder = (ViewHolder)viewContent.getTag();

            try {
                String folderName = folderPaths.get(position);
                // Only the last path segment is shown; the up label at row 0 normally has no slash
                // and is shown whole.
                String splitPath[] = folderName.split("/");
                int cnt = splitPath.length;

                holder.name.setText(splitPath[cnt-1]);
                // Row 0 gets the up-folder icon, and all other rows get the folder icon.
                if (position == 0) {
                    holder.icon.setImageResource(R.drawable.id0102_2);
                } else {
                    holder.icon.setImageResource(R.drawable.id0102_3);
                }
            } catch (Exception e) {
                Logger.error(e.toString());
            }

            return viewContent;
        }
    }

    /**
     * Lists the readable subfolders of baseDir, sorted by name. It returns false when the folder
     * cannot be listed, before folderPaths is touched; listFiles gives null for a missing or
     * non-folder path.
     */
    private boolean loadFolders(String baseDir, String upFolderLabel) {
        boolean result = false;
        ArrayList<File> dirs = new ArrayList<File>();

        try {
            dirs.clear();
            File root = new File(baseDir);
            File listFile[] = root.listFiles();
            if (listFile == null) {
                Logger.error("");
                throw new Exception();
            }
            for (File f : listFile) {
                // Skips exact paths listed in EXCLUDED_FOLDERS.
                if (AppConstants.EXCLUDED_FOLDERS.contains(f.getPath()))
                    continue;
                // Skips hidden entries; a "/." found at position 0 is not counted.
                if (f.getPath() != null && f.getPath().indexOf("/.") > 0)
                    continue;
                if (f.isDirectory() && f.canRead()) {
                    dirs.add(f);
                }
            }
            // Names are compared in lower case using the default locale, so "Beta" sorts after
            // "alpha".
            Collections.sort(dirs, new Comparator() {
                public int compareFiles(File f1, File f2) {
                    String fn1 = f1.getName();
                    String fn2 = f2.getName();
                    return fn1.toLowerCase(Locale.getDefault()).compareTo(fn2.toLowerCase(Locale.getDefault()));
                }
                @Override
                public int compare(Object o1, Object o2) {
                    return compareFiles((File)o1, (File)o2);
                }
            });
        } catch (Exception e) {
            return false;
        }
        // folderPaths is replaced only after a successful listing.
        folderPaths.clear();
        for (File f : dirs) {
           folderPaths.add(f.getPath());
        }
        // Keeping the up entry at index 0 makes positions 1 and up match the folder rows used by
        // the click listener.
        folderPaths.add(0, upFolderLabel);     // up-folder entry at the head
        result = true;

        return result;
    }

}
