/*
 * Lets the user choose which kinds of data to send (messages, bookmarks, call logs, contacts,
 * apps, pictures, audio and video) and starts the send to a connected session. onCreate builds
 * nine Category entries and starts a worker thread that counts each kind. A ProgressHandler on the
 * main thread receives numbered messages from that thread and from the send path, then updates the
 * list or moves the flow on. Per-file selections live in the host activity's by-path maps, and
 * computeTotalSize reads those maps back to size the selection. Pressing confirm connects, pushes
 * the selection to the activity, optionally checks the default-SMS state, queries available space
 * and then switches to the activity's media fragment.
 */
package com.calrorex.fileexplorer.widget;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvador.syncdroid.R;
import com.galvador.syncdroid.AppGlobals;
import com.galvador.syncdroid.data.BookmarkSyncer;
import com.galvador.syncdroid.data.CallLogSync;
import com.galvador.syncdroid.data.ContactManager;
import com.galvador.syncdroid.data.SmsHandler;
import com.galvador.syncdroid.sync.DataSender;
import com.zennora.SessionRegistry;
import com.zennora.WifiController;
import com.zennora.net.DeviceInfo;
import explorer.core.file.data.DataScanner;
import explorer.core.file.data.DataScanner.DataCategory;
import explorer.core.file.data.FileIconHelper;
import explorer.core.file.data.FileItem;
import explorer.core.file.util.FileUtils;

import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Implements the activity's exit callback, so leaving this screen sends the finish broadcast in
 * onExit.
 */
public class CategorySelectFragment extends Fragment implements FileExplorerTabActivity.ExitListener
{

  public static final String TAG = CategorySelectFragment.class.getSimpleName();
  private View rootView;
  private FileExplorerTabActivity activity;
  private ListView listView;
  /**
   * Selection size recomputed by updateTotalText. The confirm button only proceeds when it is
   * above zero, and message 3 compares it in bytes against the reported free space.
   */
  long totalSize = 0;
  /**
   * Static so worker threads can post through it. Each onCreate replaces it with a handler bound
   * to the newest fragment and activity.
   */
  public static Handler handler;
  private LinearLayout confirmButton;
  /**
   * Set in onViewCreated, which runs after onCreateView. On the first inflation it is still false,
   * so the loading state is shown; a later re-inflation of the same instance skips that state.
   */
  boolean viewCreated = false;
  private FrameLayout checkboxArea;
  private FrameLayout loadingProgress;
  private TextView totalSizeText;

  /**
   * Copies each category's checked flag and loaded count into the activity, where the send flow
   * reads them back through activity.isSelected. Indices follow initCategories, with pictures at 5
   * and music at 6. The picture count is pictureCount plus pictureExtraCount.
   */
  private void pushSelectionToActivity()
  {
    activity.setSelection(DataCategory.Sms, categories[0].checked, smsCount);
    activity.setSelection(DataCategory.Bookmark, categories[1].checked, bookmarkCount);
    activity.setSelection(DataCategory.CallLog, categories[2].checked, callLogCount);
    activity.setSelection(DataCategory.Contact, categories[3].checked, contactCount);
    activity.setSelection(DataCategory.Apk, categories[4].checked, apkCount);
    activity.setSelection(DataCategory.Music, categories[6].checked, musicCount);
    activity.setSelection(DataCategory.Picture, categories[5].checked,
        (pictureCount + pictureExtraCount));
    activity.setSelection(DataCategory.Video, categories[7].checked, videoCount);
  }

  /**
   * Decides whether every category is checked, stopping at the first unchecked one, and mirrors
   * the result on the select-all checkbox. The loop also visits the unlisted ninth entry, which
   * initCategories leaves checked, so only the eight listed ones can make the result false.
   */
  private void updateSelectAllState()
  {
    boolean allChecked = true;
    for (Category cate : categories)
    {
      allChecked = cate.checked;
      if (!allChecked)
      {
        break;
      }
    }
    ImageView checkboxAll = (ImageView) checkboxArea.findViewById(R.id.file_checkbox_all);
    checkboxAll.setImageResource(allChecked ? R.drawable.checkbox_push : R.drawable.checkbox_normal);
    checkboxArea.setSelected(allChecked);
  }

  /**
   * Runs queryInternalSpace off the main thread and posts the value as message 3, boxed as a Long.
   * Case 3 reads that value as megabytes.
   */
  private void fetchAvailableSize(final DataSender sender)
  {
    new Thread(new Runnable()
    {

      @Override
      public void run()
      {
        long avaiableSize = sender.queryInternalSpace();
        Message msg = new Message();
        msg.what = 3;
        msg.obj = (avaiableSize);
        handler.sendMessage(msg);
      }
    }).start();
  }

  /**
   * Sums the selection: the selected counts of the four non-file categories, plus the byte sizes
   * of every item in the Apk, Music, Video and Picture by-path maps, with negative sizes counted
   * as zero. It also rewrites selectedCount and checked for those four from their map sizes.
   * Example: an Apk map holding items of 1,000 and -1 bytes adds 1,000 to the total and sets
   * selectedCount to 2.
   */
  private long computeTotalSize()
  {
    long total = categories[0].selectedCount + categories[1].selectedCount + categories[2].selectedCount + categories[3].selectedCount;
    HashMap<String, FileItem> apks = activity.getByPathMap(DataCategory.Apk);
    categories[4].selectedCount = apks.size();
    categories[4].checked = categories[4].selectedCount > 0;
    long apkSize = 0;
    for (FileItem item : apks.values())
    {
      apkSize += item.size > 0 ? item.size : 0;
    }
    total += apkSize;
    HashMap<String, FileItem> musics = activity.getByPathMap(DataCategory.Music);
    categories[6].selectedCount = musics.size();
    categories[6].checked = categories[6].selectedCount > 0;
    long musicSize = 0;
    for (FileItem item : musics.values())
    {
      musicSize += item.size > 0 ? item.size : 0;
    }
    total += musicSize;
    HashMap<String, FileItem> videos = activity.getByPathMap(DataCategory.Video);
    categories[7].selectedCount = videos.size();
    categories[7].checked = categories[7].selectedCount > 0;
    long videoSize = 0;
    for (FileItem item : videos.values())
    {
      videoSize += item.size > 0 ? item.size : 0;
    }
    total += videoSize;
    HashMap<String, FileItem> pictures = activity.getByPathMap(DataCategory.Picture);
    categories[5].selectedCount = pictures.size();
    categories[5].checked = categories[5].selectedCount > 0 ? true : false;
    long pictureSize = 0;
    for (FileItem item : pictures.values())
    {
      pictureSize += item.size > 0 ? item.size : 0;
    }
    total += pictureSize;
    return total;
  }

  /**
   * Calls requestPhoneInfo on a worker thread and posts the integer as message 1. Case 1 treats 1
   * as go on, 0 as a prompt to change the default SMS app, and any other value as a lost
   * connection.
   */
  private void checkDefaultSms(final DataSender sender)
  {
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        int result = sender.requestPhoneInfo();
        Message msg = new Message();
        msg.what = 1;
        msg.obj = (result);
        handler.sendMessage(msg);
      }
    }).start();
  }

  /**
   * Fills the fixed index layout the rest of the class hard-codes: 0 SMS, 1 bookmark, 2 call log,
   * 3 contact, 4 apk, 5 picture, 6 audio, 7 video, 8 all files. Only entries 4 to 8 are
   * expandable, meaning their row opens a detail fragment and their checkbox fills a by-path map.
   */
  private void initCategories()
  {
    Category cate = new Category();
    cate.label = getString(R.string.option_sms);
    cate.expandable = false;
    cate.checked = false;
    cate.iconRes = R.drawable.icon_sms;
    cate.dataType = DataCategory.Sms;
    categories[0] = cate;
    cate = new Category();
    cate.label = getString(R.string.option_bookmark);
    cate.expandable = false;
    cate.checked = false;
    cate.iconRes = R.drawable.icon_bookmark;
    cate.dataType = DataCategory.Bookmark;
    categories[1] = cate;
    cate = new Category();
    cate.label = getString(R.string.option_callLog);
    cate.expandable = false;
    cate.checked = false;
    cate.iconRes = R.drawable.icon_calllog;
    cate.dataType = DataCategory.CallLog;
    categories[2] = cate;
    cate = new Category();
    cate.label = getString(R.string.option_contact);
    cate.expandable = false;
    cate.checked = false;
    cate.iconRes = R.drawable.icon_contact;
    cate.dataType = DataCategory.Contact;
    categories[3] = cate;
    cate = new Category();
    cate.label = getString(R.string.option_apk);
    cate.expandable = true;
    cate.checked = false;
    cate.iconRes = R.drawable.icon_app;
    cate.dataType = DataCategory.Apk;
    categories[4] = cate;
    cate = new Category();
    cate.label = getString(R.string.option_photo);
    cate.expandable = true;
    cate.checked = false;
    cate.iconRes = R.drawable.icon_photo;
    cate.dataType = DataCategory.Picture;
    categories[5] = cate;
    cate = new Category();
    cate.label = getString(R.string.option_audio);
    cate.expandable = true;
    cate.checked = false;
    cate.iconRes = R.drawable.icon_audio;
    cate.dataType = DataCategory.Music;
    categories[6] = cate;
    cate = new Category();
    cate.label = getString(R.string.option_video);
    cate.expandable = true;
    cate.checked = false;
    cate.iconRes = R.drawable.icon_video;
    cate.dataType = DataCategory.Video;
    categories[7] = cate;

    // The ninth entry starts checked and is left out of the list by getCount.
    cate = new Category();
    cate.label = getString(R.string.option_file);
    cate.expandable = true;
    cate.checked = true;
    cate.iconRes = R.drawable.icon_video;
    cate.dataType = DataCategory.All;
    categories[8] = cate;
  }

  /**
   * Shows the first eight categories as rows with an icon, a label, a selected/total count and a
   * checkbox. Click listeners are set on every bind because each one captures the Category for
   * that position.
   */
  private class CategoryAdapter extends BaseAdapter
  {

    @Override
    public int getCount()
    {
      // Subtracting one hides the all-files entry at index 8.
      return categories.length - 1;
    }

    @Override public Object getItem(final int position)
    {
      return categories[position];
    }

    @Override
    public long getItemId(final int position)
    {
      return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
      View row;
      ViewHolder holder;
      // View-holder reuse: child views are looked up once per inflated row and cached in its tag
      // for recycled rows.
      if (convertView == null)
      {
        row = LayoutInflater.from(activity).inflate(R.layout.huanji_main_category_item, parent, false);
        holder = new ViewHolder();
        holder.icon = (ImageView) row.findViewById(R.id.file_image);
        holder.infoLayout = (LinearLayout) row.findViewById(R.id.file_info_layout);
        holder.nameView = (TextView) row.findViewById(R.id.file_name);
        holder.countView = (TextView) row.findViewById(R.id.file_count);
        holder.checkboxArea = (FrameLayout) row.findViewById(R.id.file_checkbox_area);
        row.setTag(holder);
      }
      else
      {
        row = convertView;
        holder = (ViewHolder) row.getTag();
      }
      final Category category = categories[position];
      if (category != null)
      {
        holder.icon.setImageResource(category.iconRes);
        holder.nameView.setText(category.label);
        // Rows where nothing was found hide their count and checkbox. Until refreshUi runs every
        // total is 0, so all row checkboxes start hidden.
        if (category.totalCount == 0)
        {
          holder.countView.setVisibility(View.GONE);
          holder.checkboxArea.setVisibility(View.GONE);
        }
        else
        {
          holder.countView.setVisibility(View.VISIBLE);
          // Example: 3 of 10 selected shows as (3/10).
          holder.countView.setText(String.format("(%d/%d)", category.selectedCount, category.totalCount));
          holder.checkboxArea.setVisibility(View.VISIBLE);
        }
        boolean checked = category.checked;
        // The checkbox image is looked up on the row each time rather than cached in the holder.
        ImageView checkboxIcon = (ImageView) row.findViewById(R.id.file_checkbox);
        checkboxIcon.setImageResource(category.checked ? R.drawable.checkbox_push : R.drawable.checkbox_normal);
        holder.checkboxArea.setSelected(checked);
        if (category.expandable)
        {
          // Tapping the info area opens item-level selection. A typed category swaps in the
          // activity's CategoryFragment and sets its type; the all-files entry swaps in the app
          // fragment instead.
          holder.infoLayout.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(final View v)
            {
              FileExplorerTabActivity activity = CategorySelectFragment.this.activity;
              if (category.dataType != DataCategory.All)
              {
                CategoryFragment fragment = (CategoryFragment) activity.getFileFragment();
                if (fragment != null)
                {
                  activity.replaceFragment(fragment);
                  fragment.setSelectedCategory(category.dataType);
                }
                // Sets the static CategoryFragment.allApkSelected flag only when every counted apk
                // is selected; this class never clears it.
                if (category.dataType == DataCategory.Apk && category.selectedCount == category.totalCount)
                {
                  CategoryFragment.allApkSelected = true;
                }
              }
              else
              {
                Fragment otherFragment = activity.getAppFragment();
                if (otherFragment != null)
                {
                  activity.replaceFragment(otherFragment);
                }
              }
            }
          });
          // For expandable rows the toggle also rebuilds this type's by-path map. updateTotalText
          // must run after loadCategoryItems, because computeTotalSize takes this category's
          // selectedCount from that map.
          holder.checkboxArea.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(final View v)
            {
              category.checked = !category.checked;
              category.selectedCount = category.checked ? category.totalCount : 0;
              ImageView checkboxIcon = (ImageView) v.findViewById(R.id.file_checkbox);
              checkboxIcon.setImageResource(category.checked ? R.drawable.checkbox_push : R.drawable.checkbox_normal);
              loadCategoryItems(category);
              CategoryAdapter.this.notifyDataSetChanged();
              updateSelectAllState();
              updateTotalText();
            }
          });
        }
        else
        {
          // Non-file categories keep no per-item map, so the toggle only flips checked and sets
          // selectedCount to all or none.
          holder.checkboxArea.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(final View v)
            {
              category.checked = !category.checked;
              category.selectedCount = category.checked ? category.totalCount : 0;
              ImageView checkboxIcon = (ImageView) v.findViewById(R.id.file_checkbox);
              checkboxIcon.setImageResource(category.checked ? R.drawable.checkbox_push : R.drawable.checkbox_normal);
              CategoryAdapter.this.notifyDataSetChanged();
              updateSelectAllState();
              updateTotalText();
            }
          });
        }
      }
      return row;
    }

    public class ViewHolder
    {
      ImageView icon;
      LinearLayout infoLayout;
      TextView nameView;
      TextView countView;
      FrameLayout checkboxArea;

    }
  }

  /**
   * Mutable row model. refreshUi sets totalCount; checked and selectedCount change with the
   * checkboxes and are rewritten for the file types by computeTotalSize.
   */
  private class Category
  {
    String label;
    boolean expandable = true;
    boolean checked = false;
    int totalCount = 0;
    int selectedCount = 0;
    int iconRes = 0;
    DataCategory dataType = DataCategory.All;
  }

  /**
   * Nine slots, filled by initCategories before the adapter exists; indices are hard-coded
   * throughout the class.
   */
  private Category[] categories = new Category[9];

  private CategoryAdapter adapter;
  /**
   * Filled by loadCategoryCounts on the worker thread and copied into the categories by refreshUi
   * after message 5.
   */
  private int smsCount = 0;
  private int bookmarkCount = 0;
  private int callLogCount = 0;
  private int contactCount = 0;
  private int apkCount = 0;
  private int musicCount = 0;
  private int videoCount = 0;
  private int pictureCount = 0;
  private int pictureExtraCount = 0;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {
    // Inflate the layout for this fragment
    rootView = inflater.inflate(R.layout.activity_huanji_select_main, container, false);
    // activity was assigned in onCreate, which runs before onCreateView.
    activity.setActionBarVisible(true);
    listView = (ListView) rootView.findViewById(R.id.list_category);
    loadingProgress = (FrameLayout) rootView.findViewById(R.id.loading_progress);
    totalSizeText = (TextView) rootView.findViewById(R.id.text_mb_all);
    checkboxArea = (FrameLayout) rootView.findViewById(R.id.file_checkbox_area);
    ImageView checkboxAll = (ImageView) checkboxArea.findViewById(R.id.file_checkbox_all);
    // A freshly inflated select-all view starts unselected; updateSelectAllState below sets the
    // real state.
    checkboxAll.setImageResource(checkboxArea.isSelected() ? R.drawable.checkbox_push : R.drawable.checkbox_normal);
    // Toggles all eight listed categories together: each becomes all or none, and the by-path maps
    // of expandable ones are rebuilt. It then refreshes the rows, the select-all image and the
    // total.
    checkboxArea.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(final View v)
      {
        FrameLayout checkboxArea = CategorySelectFragment.this.checkboxArea;
        checkboxArea.setSelected(!checkboxArea.isSelected());
        boolean isChecked = checkboxArea.isSelected();
        ImageView checkboxAll = (ImageView) checkboxArea.findViewById(R.id.file_checkbox_all);
        checkboxAll.setImageResource(isChecked ? R.drawable.checkbox_push : R.drawable.checkbox_normal);
        for (int i = 0; i < adapter.getCount(); i++)
        {
          Category cate = (Category) adapter.getItem(i);
          cate.checked = isChecked;
          cate.selectedCount = isChecked ? cate.totalCount : 0;
          if (cate.expandable)
          {
            loadCategoryItems(cate);
          }
        }
        adapter.notifyDataSetChanged();
        updateSelectAllState();
        updateTotalText();
      }
    });
    updateSelectAllState();
    updateTotalText();
    confirmButton = (LinearLayout) rootView.findViewById(R.id.btn_confirm_send);
    confirmButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(final View v)
      {
        // totalSize comes from the last updateTotalText. At zero nothing is selected, so a toast
        // is shown instead of connecting.
        if (totalSize > 0)
        {
          // The local named handler is a ContentResolver; it shadows the static field only inside
          // this listener.
          ContentResolver handler = activity.getContentResolver();
          DataSender sender = DataSender.getInstance(handler);
          sendSelectedFiles(sender, handler);
        }
        else
        {
          Toast.makeText(getActivity(), R.string.select_at_least_one, Toast.LENGTH_SHORT).show();
        }
      }
    });
    // While counting is pending, confirm is disabled and select-all is hidden; refreshUi enables
    // both when message 5 arrives.
    if (!viewCreated)
    {
      loadingProgress.setVisibility(View.VISIBLE);
      confirmButton.setClickable(false);
      checkboxArea.setVisibility(View.GONE);
    }
    else
    {
      loadingProgress.setVisibility(View.GONE);
      confirmButton.setClickable(true);
      checkboxArea.setVisibility(View.VISIBLE);
    }
    listView.setAdapter(adapter);
    return rootView;

  }

  /**
   * Recomputes totalSize, which both the confirm check and message 3 read, and shows it formatted
   * by FileUtils.formatSize.
   */
  private void updateTotalText()
  {
    totalSize = computeTotalSize();
    String sizeText = FileUtils.formatSize(totalSize);
    totalSizeText.setText(sizeText);

  }

  /**
   * Built with no Looper argument in onCreate, so it handles messages on the main thread and may
   * touch views. The fragment and activity are held through weak references.
   */
  class ProgressHandler extends Handler
  {

    WeakReference<CategorySelectFragment> fragmentRef;
    WeakReference<FileExplorerTabActivity> activityRef;

    ProgressHandler(CategorySelectFragment fragment, FileExplorerTabActivity activity)
    {
      super();
      fragmentRef = new WeakReference<CategorySelectFragment>(fragment);
      activityRef = new WeakReference<FileExplorerTabActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg)
    {
      CategorySelectFragment fragment = fragmentRef.get();
      FileExplorerTabActivity activity = activityRef.get();
      super.handleMessage(msg);
      // A sender is fetched for every message, including ones that never use it.
      DataSender sender = DataSender.getInstance(activity.getContentResolver());
      // Message codes: 1 is the default-SMS check result, 2 the connect result, 3 available space,
      // 4 a finish request, 5 counts loaded.
      switch (msg.what)
      {
        case 1: //已建立连接，判断是否默认短信软件
          int result = (Integer) msg.obj;
          if (result == 1)
          {
            fragment.fetchAvailableSize(sender);
          }
          else if (result == 0)
          {
            Toast toast = Toast.makeText(activity, R.string.change_defaultSMS_Galvador, Toast.LENGTH_LONG);
            toast.show();
            return;
          }
          else
          {//连接断开
            Toast.makeText(activity, R.string.recipient_has_exited, Toast.LENGTH_LONG).show();
            if (fragment.getActivity() == null)
            {
              return;
            }
            fragment.getActivity().finish();
          }
          break;
        case 2://true:已建立连接 false:未建立连接
          boolean connected = (Boolean) msg.obj;
          if (connected)
          {
            // The selection is pushed before isSelected is read, so the SMS check sees the choices
            // made on this screen.
            fragment.pushSelectionToActivity();
            if (activity.isSelected(DataCategory.Sms))
            {
              fragment.checkDefaultSms(sender);
            }
            else
            {
              fragment.fetchAvailableSize(sender);
            }
          }
          else
          {
            activity.finish();
            return;
          }
          break;
        case 4:
          if (fragment.getActivity() == null)
          {
            return;
          }
          fragment.getActivity().finish();
          break;
        case 3://内置可用空间
          // A value of -1 is handled like a lost connection. Example: 100 becomes 104,857,600
          // bytes, so a 150 MB selection exceeds it and only a toast appears. A value of 0 skips
          // the comparison and moves on to the media fragment.
          long availableMb = (Long) msg.obj;
          if (availableMb != -1)
          {//接收方SD卡可用空间
            AppGlobals.writeLog("AvaiableSize:" + availableMb + "MB，fileCategorySelectActivity.totalSize：" + fragment.totalSize / 1024 / 1024 + "MB");
            // availableMb is a long, so the multiplication is done in long arithmetic and does not
            // wrap at int range.
            if (availableMb > 0 && fragment.totalSize > (availableMb * 1024 * 1024))
            {
              Toast toast = Toast.makeText(activity, fragment.getResources().getString(R.string.free_space) + "：" + availableMb
                  + "MB，" + fragment.getResources().getString(R.string.totalsizeselectedfile) + "：" + fragment.totalSize / 1024 / 1024 + "MB", Toast.LENGTH_SHORT);
              toast.show();
            }
            else
            {
              Fragment nextFragment = activity.getMediaFragment();
              if (nextFragment != null)
              {
                activity.replaceFragment(nextFragment);
              }
            }
          }
          else
          {
            Toast.makeText(activity, R.string.recipient_has_exited, Toast.LENGTH_LONG).show();
            if (fragment.getActivity() == null)
            {
              return;
            }
            fragment.getActivity().finish();
          }
          break;
        case 5:// counts loaded in the background
          // refreshUi belongs to the enclosing fragment instance, not to the weakly referenced
          // one.
          refreshUi();
          break;
        default:
          break;
      }
    }
  }

  /**
   * Connects on a worker thread and reports the boolean result as message 2, which continues the
   * send flow in the handler.
   */
  public void sendSelectedFiles(final DataSender sender, final ContentResolver resolver)
  {
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        // only the first connected session is used
        DeviceInfo deviceInfo = null;
        // Uses whichever session the key iterator yields first. With no session no message is
        // posted, and the screen stays as it is.
        Iterator<Socket> iterator = SessionRegistry.sessions.keySet().iterator();
        if (iterator.hasNext())
        {
          Socket socket = iterator.next();
          deviceInfo = SessionRegistry.sessions.get(socket);
        }
        if (deviceInfo != null)
        {
          // The session stores its address as an int, converted to dotted text by
          // WifiController.intToIp before connecting on FileUtils.SERVER_PORT.
          String ip = WifiController.intToIp(deviceInfo.getIp());
          boolean result = sender.connect(ip, FileUtils.SERVER_PORT);
          Message msg = new Message();
          msg.what = 2;
          msg.obj = (result);
          handler.sendMessage(msg);
        }
      }
    }).start();
  }

  /**
   * Order matters here: the handler must exist before the counting thread posts message 5 through
   * it, and the categories and adapter are built first so getView and refreshUi find them.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    activity = (FileExplorerTabActivity) getActivity();

    handler = new ProgressHandler(this, activity);

    initCategories();
    adapter = new CategoryAdapter();

    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        loadCategoryCounts();
        handler.sendEmptyMessage(5);
      }
    }).start();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu)
  {
    super.onPrepareOptionsMenu(menu);

  }

  /**
   * Broadcasts a fixed finish action with a matching extra, then returns true from the exit
   * callback.
   */
  @Override
  public boolean onExit()
  {
    Intent intent = new Intent("com.anvsoft.syncdroid.FileSendingProgressFragment.broadCast");
    intent.putExtra("com.anvsoft.syncdroid.FileSendingProgressFragment.broadCast",
        "com.anvsoft.syncdroid.FileSendingProgressFragment.broadCast.finish");
    activity.sendBroadcast(intent);
    return true;
  }

  /**
   * Registers itself as the activity's current fragment each time it starts.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    activity.currentFragment = this;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    viewCreated = true;
  }

  /**
   * Runs on the worker thread from onCreate. It scans storage only when FileUtils reports it
   * mounted, then counts each kind and clamps negative results to zero. For pictures, music and
   * video it also fills in missing mediaIds in the activity's folder maps, so items are resolved
   * before the user selects them.
   */
  void loadCategoryCounts()
  {
    DataScanner scanner = new DataScanner(activity);
    if (FileUtils.isStorageMounted())
    {
      scanner.scan();
    }
    //load sms
    SmsHandler smsHander = new SmsHandler(activity.getContentResolver(), null);
    smsCount = smsHander.queryMessages(null, true);
    if (smsCount < 0)
    {
      smsCount = 0;
    }
    //load bookmark
    BookmarkSyncer bookmarkSyncer = new BookmarkSyncer(activity.getContentResolver(), null);
    bookmarkCount = bookmarkSyncer.processBookmarks(null, true);
    if (bookmarkCount < 0)
    {
      bookmarkCount = 0;
    }
    //load calllog
    CallLogSync callLogSyncer = new CallLogSync(activity.getContentResolver(), null);
    callLogCount = callLogSyncer.queryCallLogs(null, true);
    if (callLogCount < 0)
    {
      callLogCount = 0;
    }
    //load contact
    ContactManager contactSyncer = new ContactManager(activity.getContentResolver(), null);
    contactCount = contactSyncer.queryContacts(null, true);
    if (contactCount < 0)
    {
      contactCount = 0;
    }
    //load app
    apkCount = activity.loadInstalledApps(false);
    if (apkCount < 0)
    {
      apkCount = 0;
    }
    //load picture
    pictureCount = activity.loadMedia(DataCategory.Picture);
    FileIconHelper helper = activity.getHelper();
    HashMap<String, ArrayList<FileItem>> pictureFolders = activity.getFolderFilesMap(DataCategory.Picture);
    for (ArrayList<FileItem> items : pictureFolders.values())
    {
      for (FileItem item : items)
      {
        if (item != null && item.mediaId == 0)
        {
          item.mediaId = helper.queryId(DataCategory.Picture, item.path);
        }
      }
    }
    if (pictureCount < 0)
    {
      pictureCount = 0;
    }
    if (pictureExtraCount < 0)
    {
      pictureExtraCount = 0;
    }
    //load music
    musicCount = activity.loadMedia(DataCategory.Music);
    helper = activity.getHelper();
    HashMap<String, ArrayList<FileItem>> musicFolders = activity.getFolderFilesMap(DataCategory.Music);
    for (ArrayList<FileItem> items : musicFolders.values())
    {
      for (FileItem item : items)
      {
        if (item != null && item.mediaId == 0)
        {
          item.mediaId = helper.queryId(DataCategory.Music, item.path);
        }
      }
    }
    if (musicCount < 0)
    {
      musicCount = 0;
    }
    //load video
    videoCount = activity.loadMedia(DataCategory.Video);
    helper = activity.getHelper();
    HashMap<String, ArrayList<FileItem>> videoFolders = activity.getFolderFilesMap(DataCategory.Video);
    for (ArrayList<FileItem> items : videoFolders.values())
    {
      for (FileItem item : items)
      {
        if (item != null && item.mediaId == 0)
        {
          item.mediaId = helper.queryId(DataCategory.Video, item.path);
        }
      }
    }
    if (videoCount < 0)
    {
      videoCount = 0;
    }

  }

  /**
   * Always empties this type's by-path map first, so unchecking leaves it empty. Checking refills
   * it with every app for Apk, or with every non-null item from the type's folder map, resolving
   * any mediaId still at 0 on the way.
   */
  private void loadCategoryItems(Category category)
  {
    HashMap<String, FileItem> map = activity.getByPathMap(category.dataType);
    final boolean checked = category.checked;
    map.clear();
    if (checked)
    {
      DataCategory dataType = category.dataType;
      if (dataType == DataCategory.Apk)
      {
        ArrayList<FileItem> items = activity.getApps();
        for (FileItem item : items)
        {
          map.put(item.path, item);
        }
      }
      else
      {
        HashMap<String, ArrayList<FileItem>> folders = activity.getFolderFilesMap(dataType);
        FileIconHelper helper = activity.getHelper();
        for (ArrayList<FileItem> items : folders.values())
        {
          for (FileItem item : items)
          {
            if (item != null)
            {
              //load mediaId;
              if (item.mediaId == 0)
              {
                item.mediaId = helper.queryId(category.dataType, item.path);
              }
              map.put(item.path, item);
            }
          }
        }
      }
    }
  }

  /**
   * Copies the worker's counts into the totals on the main thread; index 5 takes pictures and 6
   * music, matching initCategories. It then enables confirm, hides the loading view and notifies
   * the adapter, so rows with nonzero totals show their checkboxes.
   */
  private void refreshUi()
  {
    categories[0].totalCount = smsCount;
    categories[1].totalCount = bookmarkCount;
    categories[2].totalCount = callLogCount;
    categories[3].totalCount = contactCount;
    categories[4].totalCount = apkCount;
    categories[6].totalCount = musicCount;
    categories[5].totalCount = pictureCount;
    categories[7].totalCount = videoCount;
    confirmButton.setClickable(true);
    loadingProgress.setVisibility(View.GONE);
    checkboxArea.setVisibility(View.VISIBLE);
    adapter.notifyDataSetChanged();
  }

}
