/*
 * Shows three swipeable lists (downloads in progress, finished downloads and video files found on
 * the phone) with tab buttons, a free-space readout, and tap, long-press and bottom-sheet actions
 * that play, pause, resume or delete entries. Download tasks come from CacheManager and are split
 * by reloadTasks into two lists, which the two ManagerAdapter instances display by reference. The
 * phone list is filled from VideoManager's cache and from its scan callbacks. onResume refreshes
 * everything and registers a local broadcast receiver whose messages drive row and space updates,
 * and onPause unregisters it. Page index, tab button and list are tied together as 0 downing, 1
 * finished, 2 phone.
 */
package com.lorririo.lolvideostation;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorririo.application.App;
import com.lorririo.config.Config;
import com.lorririo.common.CommonUtils;
import com.lorririo.common.DownloadTaskStore;
import com.lorririo.glide.GlideImageView;
import com.lorririo.http.HttpCommands;
import com.lorririo.model.CacheManager;
import com.lorririo.model.DownloadTask;
import com.lorririo.model.PlayItemInfo;
import com.lorririo.model.VideoItem;
import com.lorririo.video.VideoInfo;
import com.lorririo.video.VideoManager;
import com.lorririo.video.VideoManager.VideoListener;
import com.lorririo.videostationlib.PlayerInfo;
import com.lorririo.videostationlib.PlayerInfo.PlayItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment that is the click listener for the header and the three tab buttons, and VideoManager's
 * listener from createContentView until onDestroy.
 */
@SuppressLint("InflateParams")
public class ManagerFragment extends BaseFragment implements OnClickListener, VideoListener {
    private ViewPager            viewPager;                                                            // 分类页面pager
    private TextView             freeSpaceText;                                                        // 剩余空间信息
    private Button               phoneButton;                                                          // 手机视频管理按钮
    private Button               finishButton;                                                         // 已下载管理按钮
    private Button               downingButton;                                                        // 下载中管理按钮
    private ManagerAdapter       finishAdapter;                                                        // 已完成适配器
    private ManagerAdapter       downingAdapter;                                                       // 下载中适配器
    private PhoneVideoAdapter    phoneAdapter;                                                         // 手机本地视频适配器
    private ListView             phoneList;                                                            // 手机本地视频列表
    private ListView             finishList;                                                           // 已完成列表
    private ListView             downingList;                                                          // 下载中列表
    private String               spaceLabel;                                                           // 剩余空间字符串
    private List<VideoInfo>      phoneVideos   = new ArrayList<VideoInfo>();                           // 手机本地视频列表
    private List<DownloadTask>   finishTasks   = new ArrayList<DownloadTask>();                        // 已下载列表
    private List<DownloadTask>   downingTasks  = new ArrayList<DownloadTask>();                        // 下载中列表
    /**
     * Time in milliseconds of the last progress-driven repaint of the downing list. The receiver
     * skips type 4 messages that arrive within 1000 ms of it.
     */
    private long                 lastTime      = 0;
    /**
     * Time of the last real free-space refresh. Because it starts at 0, the first updateSpaceInfo
     * call always passes the 6-second gate.
     */
    private long                 lastStorageTime = 0;
    /**
     * Working value of the thread-count dialog. It is reloaded from settings each time the dialog
     * opens and saved only by its OK button.
     */
    private int                  threadNum     = 0;
    /**
     * Receives the local broadcasts registered in onResume. Type 3 rebuilds both task lists from
     * CacheManager, because a task may have moved from one list to the other. Type 4 only repaints
     * the downing list and the space text. Other types, and a missing type read as -1, are
     * ignored.
     */
    private BroadcastReceiver    downReceiver  = new BroadcastReceiver() {
                                                   @Override
                                                   public void onReceive(Context context, Intent intent) {
                                                       if (intent == null)
                                                           return;
                                                       // Messages that reach a fragment that is not resumed
                                                       // are dropped. onResume reloads the tasks anyway, so
                                                       // the lists catch up then.
                                                       if (!isResumed())
                                                           return;
                                                       // The type is read as an int extra; a broadcast
                                                       // without it falls through both branches.
                                                       int type = intent.getIntExtra("type", -1);
                                                       if (type == 3) {
                                                           // reloadTasks clears and refills the same list
                                                           // objects the adapters hold, so a notify on each
                                                           // adapter is enough to show the new split.
                                                           reloadTasks();
                                                           downingAdapter.notifyDataSetChanged();
                                                           finishAdapter.notifyDataSetChanged();
                                                       } else if (type == 4) {
                                                           // 每秒最多刷新一次
                                                           long now = System.currentTimeMillis();
                                                           // For example, messages 400 ms and 1200 ms after a
                                                           // repaint: the first is skipped and the second
                                                           // repaints. updateSpaceInfo has its own 6-second
                                                           // gate, so most of these calls leave the space text
                                                           // as it is.
                                                           if (now - lastTime > 1000) {
                                                               lastTime = now;
                                                               downingAdapter.notifyDataSetChanged();
                                                               updateSpaceInfo();
                                                           }
                                                       }
                                                   }
                                               };
    /**
     * Plays a local file as a one-item playlist. The only entry is the file path with duration 0.
     */
    private OnItemClickListener  phoneItemClick = new OnItemClickListener() {
                                                   @Override
                                                   public void onItemClick(AdapterView<?> parent, View view,
                                                           int position, long id) {
                                                       PlayerInfo info = new PlayerInfo();
                                                       // The vid passed to the player is derived from the
                                                       // file path by the same helper that builds the
                                                       // thumbnail address in PhoneVideoAdapter.
                                                       info.setVid(CommonUtils.getVidFromPath(phoneVideos
                                                                           .get(position).filePath));
                                                       info.setTitle(phoneVideos.get(position).fileName);
                                                       info.getPlayList().add(new PlayItem(phoneVideos.get(position).filePath, 0));
                                                       // Definition -1 is passed for local files.
                                                       // ManagerAdapter only labels 1 and 2.
                                                       info.setDefinition(-1);
                                                       ActivityPlayer.start(getActivity(), info);
                                                   }
                                               };
    /**
     * Opens a finished download in the player and records it in the watch history first. A
     * position past the end of finishTasks means the list changed after it was drawn, so the tasks
     * are reloaded and nothing plays.
     */
    private OnItemClickListener  finishItemClick = new OnItemClickListener() {
                                                   @Override
                                                   public void onItemClick(AdapterView<?> parent, View view,
                                                           int position, long id) {
                                                       if (position >= finishTasks.size()) {
                                                           reloadTasks();
                                                           finishAdapter.notifyDataSetChanged();
                                                           return;
                                                       }
                                                       // The history entry copies id, title, thumbnail,
                                                       // duration and published from the task before either
                                                       // playlist branch runs.
                                                       final DownloadTask task = finishTasks.get(position);
                                                       VideoItem item=new VideoItem();
                                                       item.setId(task.getId());
                                                       item.setTitle(task.getTitle());
                                                       item.setThumbnail(task.getThumbnail());
                                                       item.setDuration(task.getDuration());
                                                       item.setPublished(task.getPublished());
                                                       ActivityHistory.addToHistory(item);
                                                       // With no play items, the playlist is rebuilt from
                                                       // numbered part files 0 .. getPartCount()-1, each
                                                       // with duration 0. For example, getPartCount() of 3
                                                       // queues parts 0, 1 and 2 in that order.
                                                       if (task.getItems()==null) {
                                                           PlayerInfo info = new PlayerInfo();
                                                           info.setVid(task.getId());
                                                           info.setTitle(task.getTitle());
                                                           // The stored definition is passed on.
                                                           // ManagerAdapter labels 1 and 2 as HD formats.
                                                           info.setDefinition(task.getDefinition());
                                                           for (int index = 0; index < task.getPartCount(); index ++) {
                                                        	   info.getPlayList().add(new PlayItem(DownloadTaskStore.getPartPath(task.getId(), index), 0));
                                                           }
                                                           ActivityPlayer.start(getActivity(), info);
                                                       } else {
                                                           PlayerInfo info = new PlayerInfo();
                                                           info.setVid(task.getId());
                                                           info.setTitle(task.getTitle());
                                                           info.setDefinition(task.getDefinition());
                                                           for (PlayItemInfo pi : task.getItems().getItems()) {
                                                        	   info.getPlayList().add(new PlayItem(pi.getUrl(), pi.getSeconds()));
                                                           }
                                                           ActivityPlayer.start(getActivity(), info);
                                                       }
                                                   }
                                               };
    /**
     * Toggles a download. Running (1) or waiting (4) becomes paused (0) and is cancelled. Any
     * other status, failed (2) included, becomes waiting (4) and is started. The local status is
     * changed and repainted before the command is sent, so the row changes at once.
     */
    private OnItemClickListener  downItemClick  = new OnItemClickListener() {
                                                   @Override
                                                   public void onItemClick(AdapterView<?> parent, View view,
                                                           int position, long id) {
                                                       // A stale position triggers a reload instead of
                                                       // touching a task.
                                                       if (position >= downingTasks.size()) {
                                                           reloadTasks();
                                                           downingAdapter.notifyDataSetChanged();
                                                           return;
                                                       }
                                                       DownloadTask task = downingTasks.get(position);
                                                       // 1: 下载中, 4: 等待中, 0: 暂停
                                                       if (task.getStatus()== 1
                                                           || task.getStatus()== 4) {
                                                           task.setStatus(0);
                                                           downingAdapter.notifyDataSetChanged();
                                                           HttpCommands.cancelDownload(task.getId());
                                                       } else {
                                                           task.setStatus(4);
                                                           downingAdapter.notifyDataSetChanged();
                                                           HttpCommands.startDownload(task.getId());
                                                       }
                                                   }
                                               };
    /**
     * Asks before deleting a local video file. Returning true consumes the long press, so no item
     * click follows it.
     */
    private OnItemLongClickListener phoneItemLongClick = new OnItemLongClickListener() {
                                                   @Override
                                                   public boolean onItemLongClick(AdapterView<?> parent,
                                                           final View view, int position, long id) {
                                                       // A stale position only repaints the list and
                                                       // recounts the tab label; no dialog is shown.
                                                       if (position >= phoneVideos.size()) {
                                                           phoneAdapter.notifyDataSetChanged();
                                                           if (phoneVideos.size() > 0) {
                                                               phoneButton.setText(getString(R.string.categary_phone) + "("
                                                                                   + phoneVideos.size() + ")");
                                                           } else {
                                                               phoneButton.setText(getString(R.string.categary_phone));
                                                           }
                                                           return true;
                                                       }
                                                       // The video is captured as a final local so the
                                                       // dialog removes this object even if positions shift
                                                       // while it is open.
                                                       final VideoInfo video = phoneVideos.get(position);
                                                       AlertDialog.Builder builder = new AlertDialog.Builder(
                                                                           getActivity());
                                                       builder.setMessage(App.getInstance().getString(R.string.manager_del_msg,
                                                                           video.fileName));
                                                       builder.setNegativeButton(R.string.manager_thread_cancel,
                                                                           new DialogInterface.OnClickListener() {
                                                                               public void onClick(
                                                                                   DialogInterface dialog,
                                                                                   int which) {
                                                                                   dialog.dismiss();
                                                                               }
                                                                           });
                                                       builder.setPositiveButton(R.string.manager_thread_ok,
                                                                           new DialogInterface.OnClickListener() {
                                                           @Override
                                                           public void onClick(DialogInterface dialog, int which) {
                                                               // The entry leaves the list before the delete is
                                                               // tried. The space text is refreshed only when
                                                               // File.delete reports success.
                                                               phoneVideos.remove(video);
                                                               phoneAdapter.notifyDataSetChanged();
                                                               File file = new File(video.filePath);
                                                               if (file.delete())
                                                                   updateSpaceInfo();
                                                               // The tab label carries the count only above zero;
                                                               // with 3 videos it reads the category label followed
                                                               // by "(3)", and with none the bare label is shown.
                                                               if (phoneVideos.size() > 0) {
                                                                   phoneButton.setText(getString(R.string.categary_phone) + "("
                                                                                       + phoneVideos.size() + ")");
                                                               } else {
                                                                   phoneButton.setText(getString(R.string.categary_phone));
                                                               }
                                                           }
                                                       });
                                                       builder.show();
                                                       return true;
                                                   }
                                               };
    /**
     * Confirm-and-delete for a finished task. A stale position reloads the lists instead and still
     * consumes the press.
     */
    private OnItemLongClickListener finishItemLongClick = new OnItemLongClickListener() {
                                                   @Override
                                                   public boolean onItemLongClick(AdapterView<?> parent,
                                                           final View view, int position, long id) {
                                                       if (position >= finishTasks.size()) {
                                                           reloadTasks();
                                                           finishAdapter.notifyDataSetChanged();
                                                           return true;
                                                       }
                                                       // The task is captured as a final local so the
                                                       // positive button acts on this task even if the list
                                                       // is reloaded while the dialog is open.
                                                       final DownloadTask task = finishTasks.get(position);
                                                       AlertDialog.Builder builder = new AlertDialog.Builder(
                                                                           getActivity());
                                                       builder.setMessage(App.getInstance().getString(R.string.manager_del_msg,
                                                                           task.getTitle()));
                                                       builder.setNegativeButton(R.string.manager_thread_cancel,
                                                                           new DialogInterface.OnClickListener() {
                                                                               public void onClick(
                                                                                   DialogInterface dialog,
                                                                                   int which) {
                                                                                   dialog.dismiss();
                                                                               }
                                                                           });
                                                       builder.setPositiveButton(R.string.manager_thread_ok,
                                                                           new DialogInterface.OnClickListener() {
                                                           @Override
                                                           public void onClick(DialogInterface dialog, int which) {
                                                               // The download is cancelled first, then its stored
                                                               // data and its cache entry are removed, then the
                                                               // row. CacheManager must drop the task as well, or
                                                               // the next reloadTasks would read it back.
                                                               HttpCommands.cancelDownload(task.getId());
                                                               DownloadTaskStore.deleteTask(task.getId());
                                                               CacheManager.getInstance().removeTask(task);
                                                               finishTasks.remove(task);
                                                               finishAdapter.notifyDataSetChanged();
                                                               // This call may be skipped by the 6-second gate in
                                                               // updateSpaceInfo, so the freed space can show up
                                                               // later.
                                                               updateSpaceInfo();
                                                               if (finishTasks.size() > 0) {
                                                                   finishButton.setText(getString(R.string.categary_finish) + "("
                                                                                   + finishTasks.size() + ")");
                                                               } else {
                                                                   finishButton.setText(getString(R.string.categary_finish));
                                                               }
                                                           }
                                                       });
                                                       builder.show();
                                                       return true;
                                                   }
                                               };
    /**
     * Same delete flow as the finished list, applied to downingTasks and the downing tab label.
     */
    private OnItemLongClickListener downingItemLongClick = new OnItemLongClickListener() {
                                                   @Override
                                                   public boolean onItemLongClick(AdapterView<?> parent,
                                                           final View view, int position, long id) {
                                                       if (position >= downingTasks.size()) {
                                                           reloadTasks();
                                                           downingAdapter.notifyDataSetChanged();
                                                           return true;
                                                       }
                                                       final DownloadTask task = downingTasks.get(position);
                                                       AlertDialog.Builder builder = new AlertDialog.Builder(
                                                                           getActivity());
                                                       builder.setMessage(App.getInstance().getString(R.string.manager_del_msg,
                                                                           task.getTitle()));
                                                       builder.setNegativeButton(R.string.manager_thread_cancel,
                                                                           new DialogInterface.OnClickListener() {
                                                                               public void onClick(
                                                                                   DialogInterface dialog,
                                                                                   int which) {
                                                                                   dialog.dismiss();
                                                                               }
                                                                           });
                                                       builder.setPositiveButton(R.string.manager_thread_ok,
                                                                           new DialogInterface.OnClickListener() {
                                                           @Override
                                                           public void onClick(DialogInterface dialog, int which) {
                                                               HttpCommands.cancelDownload(task.getId());
                                                               DownloadTaskStore.deleteTask(task.getId());
                                                               CacheManager.getInstance().removeTask(task);
                                                               downingTasks.remove(task);
                                                               downingAdapter.notifyDataSetChanged();
                                                               updateSpaceInfo();
                                                               if (downingTasks.size() > 0) {
                                                                   downingButton.setText(getString(R.string.categary_downing) + "("
                                                                                   + downingTasks.size() + ")");
                                                               } else {
                                                                   downingButton.setText(getString(R.string.categary_downing));
                                                               }
                                                           }
                                                       });
                                                       builder.show();
                                                       return true;
                                                   }
                                               };




    /**
     * Keeps the tab buttons in step with the page shown. The button of the current page is
     * selected and made unclickable, and the other two are unselected and clickable.
     */
    private class PageChangeListener implements OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Page 0 is the downing list. It returns early because it is the only case that
            // selects downingButton; pages 1 and 2 fall through to reset it.
            if (position == 0) {
                phoneButton.setClickable(true);
                phoneButton.setSelected(false);
                finishButton.setClickable(true);
                finishButton.setSelected(false);

                downingButton.setClickable(false);
                downingButton.setSelected(true);
                return;
            } else if (position == 1) {
                phoneButton.setClickable(true);
                phoneButton.setSelected(false);
                finishButton.setClickable(false);
                finishButton.setSelected(true);

            } else {
                phoneButton.setClickable(false);
                phoneButton.setSelected(true);
                finishButton.setClickable(true);
                finishButton.setSelected(false);
            }
            downingButton.setClickable(true);
            downingButton.setSelected(false);
        }
    }

    /**
     * Renders phone videos with the view-holder pattern. The holder field is shared by the adapter
     * and only refers to the row being bound at that moment.
     */
    private class PhoneVideoAdapter extends ArrayAdapter<VideoInfo> {
        private List<VideoInfo>   items;
        private LayoutInflater    inflater;
        private PhoneViewHolder   holder;

        /**
         * The list is kept by reference as well as passed to ArrayAdapter, so getView reads the
         * same phoneVideos object the fragment changes.
         */
        private PhoneVideoAdapter(Context context, List<VideoInfo> items) {
            super(context, R.layout.phone_list_row, items);
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated and its child views are cached in a holder stored as the
            // view's tag. A recycled row reuses that tag instead of searching again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.phone_list_row, null);
                holder = new PhoneViewHolder();
                holder.cover = (GlideImageView) convertView.findViewById(R.id.phone_video_cover);
                holder.title = (TextView) convertView.findViewById(R.id.phone_video_title);
                holder.date = (TextView) convertView.findViewById(R.id.phone_video_date);
                holder.size = (TextView) convertView.findViewById(R.id.phone_video_size);
                convertView.setTag(holder);
            } else {
                holder = (PhoneViewHolder) convertView.getTag();
            }
            // The placeholder is set before the load starts, so a recycled row shows it instead of
            // the previous video's cover until the new one arrives. The thumbnail address is
            // Config.THUMB_PATH followed by the vid taken from the file path.
            holder.cover.setImageResource(R.drawable.bg_image);
            String url = Config.THUMB_PATH + CommonUtils.getVidFromPath(items.get(position).filePath);
            holder.cover.load(url);
            holder.title.setText(items.get(position).fileName);
            // Date and size are inserted into format strings from resources.
            String tx = App.getInstance().getString(R.string.phone_video_date, items.get(position).fileDate);
            holder.date.setText(tx);
            tx = App.getInstance().getString(R.string.phone_video_size, items.get(position).fileSize);
            holder.size.setText(tx);
            return convertView;
        }


        /**
         * Cached child views of one phone row.
         */
        private class PhoneViewHolder {
        	GlideImageView   cover;
            TextView            title;
            TextView            date;
            TextView            size;
        }
    }

    /**
     * Renders download tasks for both the downing and the finished list, and handles taps on a
     * row's play view.
     */
    private class ManagerAdapter extends ArrayAdapter<DownloadTask> implements OnClickListener {
        /**
         * Each instance keeps the list it is given, so the fragment must change that list in place
         * for a notify to show changes.
         */
        public ManagerAdapter(Context context, List<DownloadTask> objects) {
            super(context, R.layout.manager_list_row, objects);
            this.inflater = LayoutInflater.from(context);
            this.items = objects;
        }

        /**
         * Rows are built and recycled with the same holder pattern as PhoneVideoAdapter.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.manager_list_row, null);
                holder = new ManagerViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.published = (TextView) convertView.findViewById(R.id.published);
                holder.duration = (TextView) convertView.findViewById(R.id.duration);
                holder.videoSize = (TextView) convertView.findViewById(R.id.videosize);
                holder.thumbnail = (GlideImageView) convertView.findViewById(R.id.thumbnail);
                holder.watched = (TextView) convertView.findViewById(R.id.watched);
                holder.format = (TextView) convertView.findViewById(R.id.area_format);
                holder.status = (TextView) convertView.findViewById(R.id.ic_status);
                holder.rightPlace = (TextView) convertView.findViewById(R.id.right_place);
                holder.playView = convertView.findViewById(R.id.downing_play);
                convertView.setTag(holder);
            } else {
                holder = (ManagerViewHolder) convertView.getTag();
            }
            // 状态: 0 暂停, 1 下载中, 2 失败, 3 已完成, 4 等待中
            int state = items.get(position).getStatus();
            holder.title.setText(items.get(position).getTitle());
            // The first 10 characters of the published string are shown after a localized prefix.
            String tx = items.get(position).getPublished().substring(0, 10);
            String time = App.getInstance().getString(R.string.video_publish_time);
            holder.published.setText(time + tx);
            String duration = CommonUtils.formatDuration(items.get(position).getDuration());
            time = App.getInstance().getString(R.string.video_duration_time);
            holder.duration.setText(time + duration);
            // Sizes are decimal megabytes: 12,500,000 bytes becomes 12.5.
            float downSize = items.get(position).getDownloadedSize()/1000000f;
            // Finished rows show only the downloaded size. Other rows show downloaded over the
            // total taken from getTotalSize().
            if (state == 3) {
                holder.videoSize.setText(App.getInstance().getString(R.string.video_size_x, downSize));
            } else {
                float totalSize = items.get(position).getTotalSize()/1000000f;
                holder.videoSize.setText(App.getInstance().getString(R.string.video_size_m, downSize, totalSize));
            }
            // The watched marker is shown when the task id is in the app's set of watched video
            // ids.
            if (App.getWatchedVideoIds().contains(items.get(position).getId())) {
                holder.watched.setVisibility(View.VISIBLE);
            } else {
                holder.watched.setVisibility(View.GONE);
            }
            holder.thumbnail.setImageResource(R.drawable.bg_image);
            holder.thumbnail.load(items.get(position).getThumbnail());
            // Definitions 1 and 2 show a format badge with their own labels. Any other value hides
            // it.
            if ((items.get(position).getDefinition() == 1) || (items.get(position).getDefinition() == 2)) {
                holder.format.setVisibility(View.VISIBLE);
                if (items.get(position).getDefinition() == 1) {
                    holder.format.setText(R.string.select_format_hd);
                } else {
                    holder.format.setText(R.string.select_format_hd2);
                }
            } else {
                holder.format.setVisibility(View.GONE);
            }
            // The percent is downloaded size divided by one hundredth of the total, in integer
            // math. A total of 50,000,000 and a downloaded size of 12,500,000 give 12,500,000 /
            // 500,000 = 25. A total of 0 or less leaves it at 0.
            int totalSize = items.get(position).getTotalSize();
            int per = 0;
            if (totalSize > 0) {
                per = items.get(position).getDownloadedSize()/(totalSize/100);
            }
            // Finished rows hide the status text and show rightPlace. The other known states show
            // their label followed by the percent and hide rightPlace.
            if (state == 3) {
                holder.status.setText(App.getInstance().getString(R.string.manager_status_finish));
                holder.status.setVisibility(View.GONE);
                holder.rightPlace.setVisibility(View.VISIBLE);
            } else {
                if (state == 2) {
                    holder.status.setText(App.getInstance().getString(R.string.manager_status_fail) + per + "%");
                    holder.status.setVisibility(View.VISIBLE);
                    holder.rightPlace.setVisibility(View.GONE);
                } else if (state == 1) {
                    holder.status.setText(App.getInstance().getString(R.string.manager_status_downing) + per + "%");
                    holder.status.setVisibility(View.VISIBLE);
                    holder.rightPlace.setVisibility(View.GONE);
                } else if (state == 4) {
                    holder.status.setText(App.getInstance().getString(R.string.manager_status_wait) + per + "%");
                    holder.status.setVisibility(View.VISIBLE);
                    holder.rightPlace.setVisibility(View.GONE);
                } else if (state == 0) {
                    holder.status.setText(App.getInstance().getString(R.string.manager_status_pause) + per + "%");
                    holder.status.setVisibility(View.VISIBLE);
                    holder.rightPlace.setVisibility(View.GONE);
                }
            }
            // Unfinished rows show the play view, tagged with the row position for onClick.
            // Finished rows clear the listener, so a recycled view does not fire for a task it no
            // longer shows.
            if (state == 3) {
                holder.playView.setVisibility(View.GONE);
                holder.playView.setOnClickListener(null);
            } else {
                holder.playView.setVisibility(View.VISIBLE);
                holder.playView.setOnClickListener(this);
                holder.playView.setTag(position);
            }
            return convertView;
        }

        /**
         * Plays a download that is still in progress from its stored play items. The position
         * comes from the view tag and is checked against the list, because the list may have
         * shrunk after the row was drawn.
         */
        @Override
        public void onClick(View v) {
            int pos = (Integer)v.getTag();
            if (pos >= items.size())
                return;
            DownloadTask task = items.get(pos);
            // A current part of 0 shows a "not yet" toast instead of starting the player.
            if (task.getCurrentPart() == 0) {
                CommonUtils.showToastResId(R.string.downing_play_notyet);
            } else {
                PlayerInfo info = new PlayerInfo();
                info.setVid(task.getId());
                info.setTitle(task.getTitle());
                info.setDefinition(task.getDefinition());
                for (PlayItemInfo pi : task.getItems().getItems()) {
                	info.getPlayList().add(new PlayItem(pi.getUrl(), pi.getSeconds()));
                }
                // The history entry is written before the player starts, as in finishItemClick.
                VideoItem item=new VideoItem();
                item.setId(task.getId());
                item.setTitle(task.getTitle());
                item.setThumbnail(task.getThumbnail());
                item.setDuration(task.getDuration());
                item.setPublished(task.getPublished());
                ActivityHistory.addToHistory(item);
                ActivityPlayer.start(getActivity(), info);
            }
        }

        /**
         * These fields are declared after the methods but are set by the constructor before any
         * getView call.
         */
        private List<DownloadTask>   items;
        private LayoutInflater       inflater;
        private ManagerViewHolder    holder;

        /**
         * Cached child views of one task row. playView carries the row position as its tag.
         */
        private class ManagerViewHolder {
            TextView       title;                          // 标题
            TextView       published;                      // 发布时间
            TextView       duration;                       // 影片时长
            TextView       videoSize;                      // 影片大小
            GlideImageView thumbnail;                      // 缩略图
            TextView       watched;                        // 已观看
            TextView       format;                         // 影片画质
            TextView       status;                         // 当前状态
            TextView       rightPlace;
            View           playView;
        }
    }

    /**
     * Orders tasks by their published string, greatest first, ignoring case. The second argument
     * is compared against the first, so of "A" and "b" the task with "b" comes first.
     */
    private class DateComparator implements Comparator<DownloadTask> {
        @Override
        public int compare(DownloadTask task1, DownloadTask task2) {
            return compareByPublishDate(task1, task2);
        }
        public int compareByPublishDate(DownloadTask object1, DownloadTask object2) {
            String videoDate1 = object1.getPublished();
            String videoDate2 = object2.getPublished();
            return videoDate2.compareToIgnoreCase(videoDate1);
        }
    }

    /**
     * Fills the phone page from VideoManager's cached list, so the page has content before the
     * scan started in createContentView reports back.
     */
    private void addPhonePage(List<View> views) {
        View phoneView = getActivity().getLayoutInflater().inflate(R.layout.layout_manager_1, null);
        phoneList = (ListView) phoneView.findViewById(R.id.manager_list_1);
        List<VideoInfo> videos = VideoManager.getInstance().loadCache();
        // Videos are added to phoneVideos, not replacing it, because the adapter built next keeps
        // this same list.
        phoneVideos.addAll(videos);
        phoneAdapter = new PhoneVideoAdapter(getActivity(), phoneVideos);
        phoneList.setOnItemLongClickListener(phoneItemLongClick);
        phoneList.setOnItemClickListener(phoneItemClick);
        phoneList.setAdapter(phoneAdapter);
        views.add(phoneView);
        if (phoneVideos.size() > 0) {
            phoneButton.setText(getString(R.string.categary_phone) + "(" + phoneVideos.size() + ")");
        } else {
            phoneButton.setText(getString(R.string.categary_phone));
        }
    }

    /**
     * The finished page shows finishTasks by reference, so changes made by reloadTasks appear
     * after a notify.
     */
    private void addFinishPage(List<View> views) {
        View finishView = getActivity().getLayoutInflater().inflate(R.layout.layout_manager_1, null);
        finishList = (ListView) finishView.findViewById(R.id.manager_list_1);
        finishAdapter = new ManagerAdapter(getActivity(), finishTasks);
        finishList.setOnItemLongClickListener(finishItemLongClick);
        finishList.setOnItemClickListener(finishItemClick);
        finishList.setAdapter(finishAdapter);
        views.add(finishView);
    }

    /**
     * The downing page uses its own layout and list id. It is added first, which makes it page 0.
     */
    private void addDowningPage(List<View> views) {
        View downingView = getActivity().getLayoutInflater().inflate(R.layout.layout_manager_2, null);
        downingList = (ListView) downingView.findViewById(R.id.manager_list_2);
        downingAdapter = new ManagerAdapter(getActivity(), downingTasks);
        downingList.setOnItemLongClickListener(downingItemLongClick);
        downingList.setOnItemClickListener(downItemClick);
        downingList.setAdapter(downingAdapter);
        views.add(downingView);
    }
    /**
     * Applies the keep-screen-on setting to the host activity's window.
     */
    private void keepScreenOn() {
        // The flag follows the setting on every resume.
        boolean screenOn = App.getSettings().isKeepScreenOn();
        if (screenOn)
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // 检测保存目录是否可写
    private void checkStorageWritable() {
        // Probes the save directory by creating a test file, writing one byte to it and deleting
        // it. A failed create or any IOException shows the permission dialog.
        FileOutputStream fos = null;
        File file = new File(App.getSettings().getVideoSavePath(), "text.vid");
        // A leftover test file is removed first, because createNewFile returns false for an
        // existing file and that would be read as not writable.
        if (file.exists()) {
            file.delete();
        }
        try {
            if ((file.createNewFile())) {
                fos = new FileOutputStream(file);
                fos.write(1);
                file.delete();
            } else {
                showStoragePermissionDialog();
            }
        } catch (IOException e) {
            showStoragePermissionDialog();
            e.printStackTrace();
        } finally {
            // The stream is closed and the file removed again here, so neither is left behind when
            // the write fails.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Offers to open ActivitySetting. The other button only dismisses the dialog.
     */
    private void showStoragePermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The message shows the configured save path.
        builder.setMessage(App.getInstance().getString(R.string.savepath_nopower, App.getSettings().getVideoSavePath()));
        builder.setPositiveButton(R.string.savepath_nopower_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.savepath_nopower_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(getActivity(), ActivitySetting.class));
            }
        });
        builder.create().show();
    }
    /**
     * Throttled to one real refresh per 6 seconds, so a delete made within 6 s of the last refresh
     * leaves the old figure on screen. The local space holds the number and spaceLabel holds the
     * label prefix. Units are decimal: 1,500,000,000 bytes shows "1.50GB" and 734,500,000 shows
     * "734.5MB".
     */
    private void updateSpaceInfo() {
        long nowTime = System.currentTimeMillis();
        if (nowTime-lastStorageTime<6000)
        	return;
        lastStorageTime=nowTime;
        // A negative byte count shows the storage_miss text and returns before the colour is set.
        long freeSpace = CommonUtils.getAvailableStorageBytes();
        String space;
        if (freeSpace < 0) {
            freeSpaceText.setText(R.string.storage_miss);
            return;
        } else {
            if (freeSpace >= 1000000000) {
                DecimalFormat df = new DecimalFormat("0.00");
                float gigabytes = freeSpace/1000000000.0f;
                space = df.format(gigabytes);
                freeSpaceText.setText(spaceLabel + space + "GB");
            } else {
                DecimalFormat df = new DecimalFormat("0.0");
                float megabytes = freeSpace/1000000f;
                space = df.format(megabytes);
                freeSpaceText.setText(spaceLabel + space + "MB");
            }
        }
        // Above 300,000,000 bytes the normal colour is used. 250,000,000 bytes shows "250.0MB" in
        // the warning colour.
        if (freeSpace > 300000000) {
            freeSpaceText.setTextColor(App.getInstance().getResources().getColor(R.color.space_normal_color));
        } else {
            freeSpaceText.setTextColor(App.getInstance().getResources().getColor(R.color.space_warning_color));
        }
    }

    /**
     * Status 3 goes to the finished list and every other state, including failed, to the downing
     * list. Both buttons must already be bound because their counts are set here.
     */
    private void reloadTasks() {
        // The lists are cleared and refilled rather than replaced, because each ManagerAdapter
        // keeps the list object it was built with.
        finishTasks.clear();
        downingTasks.clear();
        List<DownloadTask> tasks = CacheManager.getInstance().getTasks();
        for (DownloadTask dt : tasks) {
            // 状态3为已完成
            if (dt.getStatus() == 3) {
                finishTasks.add(dt);
            } else {
                downingTasks.add(dt);
            }
        }
        if (finishTasks.size() > 0) {
            finishButton.setText(getString(R.string.categary_finish) + "(" + finishTasks.size() + ")");
        } else {
            finishButton.setText(getString(R.string.categary_finish));
        }
        if (downingTasks.size() > 0) {
            downingButton.setText(getString(R.string.categary_downing) + "(" + downingTasks.size() + ")");
        } else {
            downingButton.setText(getString(R.string.categary_downing));
        }
        // Sorting runs after the counts are set. Both lists are ordered by DateComparator,
        // greatest published string first.
        Collections.sort(finishTasks, new DateComparator());
        Collections.sort(downingTasks, new DateComparator());
    }

    /**
     * Builds the view. It binds the buttons, splits the tasks, then creates pages in the order
     * downing, finished, phone, so the indices 0, 1 and 2 match onClick and PageChangeListener.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_manager, viewGroup, false);
        // The label prefix is read once here; updateSpaceInfo adds the number and unit to it.
        spaceLabel = getString(R.string.storage_space);
        freeSpaceText = (TextView) root.findViewById(R.id.free_space);
        TextView header = (TextView) root.findViewById(R.id.header_setting);
        header.setOnClickListener(this);
        phoneButton = (Button) root.findViewById(R.id.categary_phone);
        phoneButton.setOnClickListener(this);
        finishButton = (Button) root.findViewById(R.id.categary_finish);
        finishButton.setOnClickListener(this);
        downingButton = (Button) root.findViewById(R.id.categary_downing);
        downingButton.setOnClickListener(this);
        // The pager starts on page 0, so the downing button starts selected and unclickable, as
        // onPageSelected would set it.
        downingButton.setClickable(false);
        downingButton.setSelected(true);

        // Must run after the buttons are bound, because it sets their labels, and before the
        // adapters are built, because it fills the lists they receive.
        reloadTasks();
        List<View> views = new ArrayList<View>();
        addDowningPage(views);
        addFinishPage(views);
        addPhonePage(views);
        viewPager = (ViewPager) root.findViewById(R.id.viewpager);
        viewPager.setOnPageChangeListener(new PageChangeListener());
        viewPager.setAdapter(new PageListAdapter(views));

        // The listener is set before the scan starts so onVideosUpdated can receive the result.
        // onDestroy removes it.
        VideoManager.getInstance().setListener(this);
        VideoManager.getInstance().startScan(false);
        return root;
    }

    /**
     * Called by VideoManager with new scan results. While resumed it copies the found videos and
     * then clears the manager's list. When not resumed the list is left alone, and onResume copies
     * it if it is non-empty.
     */
    @Override
    public void onVideosUpdated() {
        if (isResumed()) {
            phoneVideos.clear();
            phoneVideos.addAll(VideoManager.getInstance().getVideos());
            VideoManager.getInstance().getVideos().clear();
            phoneAdapter.notifyDataSetChanged();
            if (phoneVideos.size() > 0) {
                phoneButton.setText(getString(R.string.categary_phone) + "(" + phoneVideos.size() + ")");
            } else {
                phoneButton.setText(getString(R.string.categary_phone));
            }
        }
    }

    /**
     * Scrolls the list of the selected tab back to the top. The null checks cover calls made
     * before the view exists.
     */
    @Override
    public void onUserVisible() {
        if (phoneButton != null && phoneButton.isSelected() && phoneList != null) {
            phoneList.setSelection(0);
        }
        if (finishButton != null && finishButton.isSelected() && finishList != null) {
            finishList.setSelection(0);
        }
        if (downingButton != null && downingButton.isSelected() && downingList != null) {
            downingList.setSelection(0);
        }
    }

    /**
     * The header opens the settings sheet, and each tab button moves the pager to its page.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.header_setting) {
            showSettingDialog();
        } else if (v.getId() == R.id.categary_downing) {
            viewPager.setCurrentItem(0);
        } else if (v.getId() == R.id.categary_finish) {
            viewPager.setCurrentItem(1);
        } else if (v.getId() == R.id.categary_phone) {
            viewPager.setCurrentItem(2);
        }
    }

    /**
     * Shows a bottom sheet with start-all, pause-all and thread-count actions. Each action
     * dismisses the sheet before doing its work.
     */
    private void showSettingDialog() {
        final Dialog settingDlg = new Dialog(getActivity(), R.style.MMTheme_DataSheet);
        LinearLayout content = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.video_setting_dialog, null);
        // A minimum width far larger than any screen makes the content as wide as the window
        // allows.
        content.setMinimumWidth(10000);
        Button allStart = (Button) content.findViewById(R.id.btn_all_start);
        allStart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                settingDlg.dismiss();
                // Paused (0) and failed (2) tasks are started and marked waiting (4). Running and
                // waiting tasks are left as they are.
                for (DownloadTask task : downingTasks) {
                    if (task.getStatus() == 0 || task.getStatus() == 2) {
                    	HttpCommands.startDownload(task.getId());
                        task.setStatus(4);
                    }
                }
                downingAdapter.notifyDataSetChanged();
            }
        });
        Button allPause = (Button) content.findViewById(R.id.btn_all_pause);
        allPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                settingDlg.dismiss();
                // Running (1) and waiting (4) tasks are cancelled and marked paused (0). Paused
                // and failed tasks are untouched.
                for (DownloadTask task : downingTasks) {
                    if (task.getStatus() == 1 || task.getStatus() == 4) {
                        HttpCommands.cancelDownload(task.getId());
                        task.setStatus(0);
                    }
                }
                downingAdapter.notifyDataSetChanged();
            }
        });
        Button threadNumButton = (Button) content.findViewById(R.id.btn_thread_num);
        threadNumButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                settingDlg.dismiss();
                showThreadNumDialog();
            }
        });
        // The window attributes are changed to bottom gravity and applied before the content is
        // set and the dialog shown.
        Window window = settingDlg.getWindow();
        LayoutParams lp = window.getAttributes();
        lp.x = 0;
        lp.y = -1000;
        lp.gravity = Gravity.BOTTOM;
        settingDlg.onWindowAttributesChanged(lp);
        settingDlg.setCanceledOnTouchOutside(true);
        settingDlg.setContentView(content);
        settingDlg.show();
    }

    /**
     * Edits the maximum number of download threads in a stepper dialog. The value stays between 1
     * and 6: a saved 3 pressed up four times reads 4, 5, 6, 6. Only the right button saves it, the
     * left button discards it, and touches outside do not close the dialog.
     */
    private void showThreadNumDialog() {
        final Dialog settingDlg = new Dialog(getActivity());
        settingDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View content = getActivity().getLayoutInflater().inflate(R.layout.thread_num_setting, null);
        final TextView threadText = (TextView) content.findViewById(R.id.text_thread_num);
        // threadNum is reset from settings here, so a value discarded earlier does not carry over.
        threadNum = App.getSettings().getThreadMaxNum();
        threadText.setText("" + threadNum);
        Button addNum = (Button) content.findViewById(R.id.btn_thread_add);
        addNum.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                threadNum++;
                if (threadNum > 6)
                    threadNum = 6;
                threadText.setText("" + threadNum);
            }
        });
        Button cutNum = (Button) content.findViewById(R.id.btn_thread_cut);
        cutNum.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                threadNum--;
                if (threadNum < 1)
                    threadNum = 1;
                threadText.setText("" + threadNum);
            }
        });
        Button closeBtn = (Button) content.findViewById(R.id.btn_thread_left);
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                settingDlg.dismiss();
            }
        });
        Button okBtn = (Button) content.findViewById(R.id.btn_thread_right);
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                settingDlg.dismiss();
                // The new limit is written to settings and confirmed with a toast.
                App.getSettings().setMaxThreadNum(threadNum);
                CommonUtils.showToastResId(R.string.thread_setting_ok);
            }
        });
        settingDlg.setCanceledOnTouchOutside(false);
        settingDlg.setContentView(content);
        settingDlg.show();
    }

    /**
     * Removing the listener stops VideoManager from calling onVideosUpdated on a destroyed
     * fragment.
     */
    @Override
    public void onDestroy() {
        VideoManager.getInstance().setListener(null);
        super.onDestroy();
    }

    /**
     * Pairs with the registration in onResume, so no download broadcast reaches the fragment while
     * it is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(App.getInstance()).unregisterReceiver(downReceiver);
    }

    /**
     * Refreshes the screen flag, checks the save directory, updates the space text, reloads both
     * task lists and registers for download broadcasts. Scan results delivered while paused are
     * then copied into the phone list.
     */
    @Override
    public void onResume() {
        super.onResume();
        keepScreenOn();
        checkStorageWritable();
        // After the first resume this call may be skipped by the 6-second gate.
        updateSpaceInfo();
        reloadTasks();
        downingAdapter.notifyDataSetChanged();
        finishAdapter.notifyDataSetChanged();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorririo.action.APPRECEIVER");
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(downReceiver, filter);
        // A non-empty list here means onVideosUpdated came while the fragment was not resumed and
        // left the results uncopied.
        if (VideoManager.getInstance().getVideos().size() > 0) {
            phoneVideos.clear();
            phoneVideos.addAll(VideoManager.getInstance().getVideos());
            VideoManager.getInstance().getVideos().clear();
            phoneAdapter.notifyDataSetChanged();
            if (phoneVideos.size() > 0) {
                phoneButton.setText(getString(R.string.categary_phone) + "(" + phoneVideos.size() + ")");
            } else {
                phoneButton.setText(getString(R.string.categary_phone));
            }
        }
    }

}
