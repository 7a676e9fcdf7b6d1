/*
 * Shared base for screens that launch audio programs. It turns a tapped list entry into a series
 * page (PaySeriesActivity or CompilationHistoryActivity) or into AudioPlayerActivity. Before
 * opening the player, it stores a window of up to 50 entries in ProApplication's programList, with
 * selectedIndex and pageIndex pointing at the tapped item. It binds to AudioPlayerService and,
 * once connected, sends the connectMessage code carrying replyMessenger so that the service can
 * send play-state messages back to onPlayStateChanged. In onDestroy it sends the disconnect code
 * and releases the binding.
 */
package com.mimelor.xiaoyustory;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.mimelor.xiaoyustory.activity.AudioPlayerActivity;
import com.mimelor.xiaoyustory.activity.CompilationHistoryActivity;
import com.mimelor.xiaoyustory.activity.PaySeriesActivity;
import com.mimelor.xiaoyustory.codec.ProgramInfoHolder;
import com.mimelor.xiaoyustory.datas.CategoryDatas;
import com.mimelor.xiaoyustory.datas.HomeMenuDatas;
import com.mimelor.xiaoyustory.datas.ImageList;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.service.AudioPlayerService;
import com.mimelor.xiaoyustory.service.ServiceUtil;
import com.mimelor.xiaoyustory.util.AppHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 程序相关的Activity基类
 */
public abstract class BaseProgramActivity extends BaseActivity {

    /**
     * Process-wide playlist state. It is assigned only after super.onCreate returns, so it is
     * still null while the initView, initData and initListener hooks run; playProgram,
     * playFromList and openAudioPlayer all dereference it.
     */
    private ProApplication app = null;

    /**
     * Message codes sent to the service on connect and on destroy. They default to 0 and -1 until
     * setMessageCodes replaces them.
     */
    private int connectMessage = 0;
    /**
     * Set when the connection comes up and never cleared. onDestroy sends the disconnect code only
     * if it is non-null.
     */
    private Messenger serviceMessenger = null;
    /**
     * True only after bindService returned true. It keeps bindAudioService from binding twice and
     * tells onDestroy whether unbindService may be called.
     */
    private boolean serviceBound = false;
    private int disconnectMessage = -1;

    /**
     * The Handler is built while the activity is being constructed, so it uses that thread's
     * looper. For code 113, arg1 == 1 reports playing and any other arg1 reports not playing.
     * Returning false also lets the Handler's own handleMessage run, which is the default no-op
     * here.
     */
    Messenger replyMessenger = new Messenger(new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg == null) {
                return true;
            }

            switch (msg.what) {
                case 113:
                    if (msg.arg1 == 1) {
                        onPlayStateChanged(true);
                    } else {
                        onPlayStateChanged(false);
                    }
                    break;

                default:
                    break;
            }

            return false;
        }
    }));

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            if (null != serviceMessenger) {
                // replyTo tells the service where to send its play-state messages, and what
                // carries whichever connect code setMessageCodes chose.
                Message msg = Message.obtain();
                msg.replyTo = replyMessenger;
                msg.what = connectMessage;
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Hook for subclasses, called on the handler's looper thread each time the service reports a
     * play state.
     */
    protected void onPlayStateChanged(boolean play) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = ProApplication.getInstance();
    }

    /**
     * The connect code is read only when the connection comes up and the disconnect code only in
     * onDestroy, so codes set later than those points have no effect on them.
     */
    protected final void setMessageCodes(int connectMsgCode, int disconnectMsgCode) {
        connectMessage = connectMsgCode;
        disconnectMessage = disconnectMsgCode;
    }

    protected final void playProgram(HomeMenuDatas homeMenuData, CategoryDatas categoryDatas,
                                     List<ProgramList> programLists, int position, int groupTotal) {
        // A position at or past the list end, or a missing list or home menu, does nothing.
        if (null == homeMenuData || programLists == null || programLists.size() <= position) {
            return;
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        ProgramList pl = programLists.get(position);
        // Only media type 1 is handled. Type 1 entries are series and open PaySeriesActivity with
        // the converted data; type 2 entries go to the audio player; any other type does nothing.
        if (pl.getMediaType() == 1) {
            if (pl.getType() == 1) {//是系列的话
                ProgramInfoData vi = toProgramInfo(homeMenuData, pl);
                intent.setClass(this, PaySeriesActivity.class);
                bundle.putSerializable("programInfoData", vi);
                intent.putExtras(bundle);
                startActivity(intent);

            } else if (pl.getType() == 2) {//不是系列的话
                app.currentProgram = null;
                // enterToPley is true only when the service is running and the tapped item has the
                // same video id as the current program of the previously cached list. This check
                // must happen before cachePlayListWithParent overwrites that list.
                boolean isStartAudioPlayer = ServiceUtil.isServiceRunning(this,
                        "com.mimelor.xiaoyustory.service.AudioPlayerService");
                if (isStartAudioPlayer) {
                    ProgramInfoData p = getCurrentProgram();
                    if (null != p && pl.getId() == p.getVideoId()) {
                        bundle.putBoolean("enterToPley", true);
                    } else {
                        bundle.putBoolean("enterToPley", false);
                    }
                } else {
                    bundle.putBoolean("enterToPley", false);
                }
                bindAudioService();
                EventBus.getDefault().post(new ProgramInfoHolder("startAudioPlayerService"));

                cachePlayListWithParent(homeMenuData, programLists, position);
                bundle.putSerializable("categoryKey", categoryDatas);
                // This computes the exclusive end index of the same window that
                // cachePlayListWithParent stores. For example, position 25 with 100 entries gives
                // 15, then 65; position 25 with 40 entries gives 15, then 40; position 5 gives 0,
                // then min(50, size).
                int startRequestPosition = (position > 10 ? (position - 10) : 0);
                if (programLists != null && (programLists.size() > 0)) {
                    startRequestPosition = (programLists.size() > startRequestPosition
                            + 50 ? startRequestPosition + 50 : (programLists.size()));
                }
                bundle.putInt("startRequestPositionKey", startRequestPosition);
                bundle.putInt("groupTotalNumKey", groupTotal);
                intent.setClass(this, AudioPlayerActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    /**
     * The cached window is [max(position - 10, 0), that + 50), clipped to the list size, with each
     * entry converted by toProgramInfo and null results skipped. selectedIndex and pageIndex
     * become min(position, 10), the tapped item's offset inside the window. For example, position
     * 25 with 100 entries caches entries 15 to 64, and index 10 is entry 25. A skipped null before
     * that offset would shift the entries.
     */
    private void cachePlayListWithParent(HomeMenuDatas homeMenuData,
                                         List<ProgramList> programLists, int position) {
        int tempIndex = 0;
        tempIndex = (position >= 10 ? (position - 10) : 0);
        int begin = tempIndex;
        int end = 0;
        if (programLists != null && programLists.size() > 0) {//截取x position的前10个为有序点击歌曲列表
            end = (programLists.size() > begin + 50 ? begin + 50 : programLists.size());
            List<ProgramInfoData> pl = new ArrayList<>();
            for (int i = begin; i < end; i++) {
                ProgramInfoData pid = toProgramInfo(homeMenuData, programLists.get(i));
                if (null != pid) {
                    pl.add(pid);
                }
            }
            if (pl != null && pl.size() > 0) {
                app.selectedIndex = position >= 10 ? 10 : position;
                app.pageIndex = position >= 10 ? 10 : position;
                app.programList = pl;
                // A program map holding more than 100 entries is dropped whenever a new list is
                // cached.
                if ((app.getProgramMap() != null) && (app.getProgramMap().size() > 100)) {
                    app.programMap = null;
                }
            }
        }
    }

    /**
     * Resolves what the cached list currently points at. A series entry (type 1) is looked up by
     * video id in programMap, and the episode at pageIndex is taken from it; any other entry is
     * returned itself. It returns null when the list, map or index does not reach that far.
     */
    private static ProgramInfoData getCurrentProgram() {
        ProApplication mApplication = ProApplication.getInstance();
        int selectedIndex = mApplication.selectedIndex;
        int pageIndex = mApplication.pageIndex;
        List<ProgramInfoData> dataList = mApplication.getProgramList();
        ProgramInfoData pd = null;

        if (null != dataList && dataList.size() > selectedIndex) {
            if (dataList.get(selectedIndex).getType() == 1) {
                Map<Integer, List<ProgramInfoData>> map = mApplication.getProgramMap();
                List<ProgramInfoData> list = null;
                if (null != map
                        && map.containsKey(dataList.get(selectedIndex).getVideoId())) {
                    list = map.get(dataList.get(selectedIndex).getVideoId());
                    if (null != list && list.size() > pageIndex) {
                        pd = list.get(pageIndex);
                    }
                }
            } else {
                pd = dataList.get(selectedIndex);
            }
        }
        return pd;
    }

    /**
     * Builds playback data for one list entry under the given home menu parent. For a series (type
     * 1), both the compilation and the video fields are filled from the entry. For type 2, the
     * compilation fields are cleared. Other types leave both sets unset.
     */
    private static ProgramInfoData toProgramInfo(HomeMenuDatas homeMenuData, ProgramList pl) {
        if (pl == null || homeMenuData == null) {
            return null;
        }
        ProgramInfoData pid = new ProgramInfoData();

        pid.setParentId(homeMenuData.getId());
        pid.setParentName(homeMenuData.getName());
        pid.setParentImageUrl(null);

        if (pl.getType() == 1) {//系列
            pid.setCompilationId(pl.getId());
            pid.setCompilationName(pl.getName());
            pid.setCompilationImage(pl.getImageUrl());

            pid.setVideoId(pl.getId());
            pid.setVideoName(pl.getName());
            pid.setVideoImageUrl(pl.getImageUrl());

        } else if (pl.getType() == 2) {//非系列
            pid.setCompilationId(0);
            pid.setCompilationName(null);
            pid.setCompilationImage(null);

            pid.setVideoId(pl.getId());
            pid.setVideoName(pl.getName());
            pid.setVideoImageUrl(pl.getImageUrl());
        }
        // The recommend image is the first image of type 4. A non-empty image list with no such
        // image sets it to null, while a null or empty list leaves it untouched.
        List<ImageList> imageLists = pl.getImageList();
        if (null != imageLists && imageLists.size() > 0) {
            String url = null;
            for (int i = 0; i < imageLists.size(); i++) {
                if (imageLists.get(i).getType() == 4) {
                    url = imageLists.get(i).getFileurl();
                    break;
                }
            }
            pid.setRecommendImgUrl(url);
        }

        // When AppHelper reports a valid free trial, the first charge's product id is kept but
        // free and price are forced to 0. Otherwise the first charge's values are copied, and a
        // missing or empty charge list leaves them unset.
        if (AppHelper.isFreeTrialValid(pl.getCharge())) {
            pid.setFree(0);
            pid.setProductid(pl.getCharge().get(0).getProductid());
            pid.setProductprice(0);
        } else if (null != pl.getCharge() && pl.getCharge().size() > 0) {
            pid.setFree(pl.getCharge().get(0).getFree());
            pid.setProductid(pl.getCharge().get(0).getProductid());
            pid.setProductprice(pl.getCharge().get(0).getProductprice());
        }
        pid.setParentIsSeries(0);
        pid.setType(pl.getType());
        pid.setMediaType(pl.getMediaType());
        pid.setProgramListUrl(pl.getProgramListUrl());
        pid.setDetailUrl(pl.getDetailUrl());
        pid.setTerminalStateUrl(pl.getTerminalStateUrl());
        pid.setDuration(pl.getDuration());
        pid.setPlayCount(pl.getPlaycount());
        pid.setLikeCount(pl.getLikeCount());
        pid.setToggleLike(pl.getToggleLike());

        return pid;
    }

    /**
     * The intent is built against the given context but started from this activity. A null
     * category does nothing, while a null homeMenuData is passed on as is.
     */
    protected final void openCategoryActivity(Context active, Class<?> target, CategoryDatas data,
                                              HomeMenuDatas homeMenuData) {
        if (data == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(active, target);
        Bundle bundle = new Bundle();
        bundle.putSerializable("categoryDataIntent", data);
        bundle.putSerializable("homeMenuData", homeMenuData);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Same routing as playProgram, but for entries that are already converted. On the series path
     * fromWhere must not be null, since a switch on a null String throws NullPointerException.
     */
    protected final void playFromList(List<ProgramInfoData> dataList, int position, String fromWhere) {
        if (null == dataList || dataList.size() <= position) {
            return;
        }
        ProgramInfoData data = dataList.get(position);
        if (data.getMediaType() == 1) {
            if (data.getType() == 1) {
                boolean canBeDelete = false;
                Intent intent = new Intent();
                Bundle bundle = new Bundle();

                // collection opens PaySeriesActivity and history opens CompilationHistoryActivity.
                // audioDownload and every other value leave canBeDelete false, so nothing is
                // started.
                switch (fromWhere) {
                    case "collection":
                        canBeDelete = true;
                        intent.setClass(this, PaySeriesActivity.class);
                        bundle.putSerializable("programInfoData", data);
                        break;
                    case "audioDownload":
                        break;
                    case "history":
                        canBeDelete = true;
                        intent.setClass(this, CompilationHistoryActivity.class);
                        bundle.putSerializable("programInfoData", data);
                        break;
                    default:
                        break;
                }
                if (canBeDelete) {
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

            } else if (data.getType() == 2) {
                app.currentProgram = null;
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                boolean isStartAudioPlayer = ServiceUtil.isServiceRunning(this,
                        "com.mimelor.xiaoyustory.service.AudioPlayerService");
                if (isStartAudioPlayer) {
                    ProgramInfoData p = getCurrentProgram();
                    if (null != p && data.getVideoId() == p.getVideoId()) {
                        bundle.putBoolean("enterToPley", true);
                    } else {
                        bundle.putBoolean("enterToPley", false);
                    }
                } else {
                    bundle.putBoolean("enterToPley", false);
                }

                // 历史、收藏、下载入口不绑定播放服务
                if (!"history".equals(fromWhere) && !"historySeriesItem".equals(fromWhere)
                        && !"collection".equals(fromWhere) && !"audioDownload".equals(fromWhere)) {
                    bindAudioService();
                }
                // The start event is posted for every source, including the ones that skipped
                // binding just above.
                EventBus.getDefault().post(new ProgramInfoHolder("startAudioPlayerService"));
                cachePlayList(dataList, position);
                // categoryKey is stored explicitly as null, so the player receives the key even
                // though there is no category.
                bundle.putSerializable("categoryKey", null);
                // Only the historySeriesItem source passes the tapped entry itself as series
                // detail info.
                if ("historySeriesItem".equals(fromWhere)) {
                    bundle.putSerializable("historySeriesDetailInfoKey", data);
                }
                intent.setClass(this, AudioPlayerActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    /**
     * Same window rule as cachePlayListWithParent, but it copies the entries directly. Position 3
     * in a list of 20 caches all 20 entries with selectedIndex 3; position 60 in a list of 80
     * caches entries 50 to 79 with selectedIndex 10.
     */
    private void cachePlayList(List<ProgramInfoData> dataList, int position) {
        int tempIndex = 0;
        tempIndex = (position >= 10 ? (position - 10) : 0);
        int begin = tempIndex;
        int end = 0;
        if (dataList != null && dataList.size() > 0) {//截取x position的前10个为有序点击歌曲列表
            end = (dataList.size() > begin + 50 ? begin + 50 : dataList.size());
            List<ProgramInfoData> pl = new ArrayList<>();
            for (int i = begin; i < end; i++) {
                pl.add(dataList.get(i));
            }

            if (pl != null && pl.size() > 0) {
                app.selectedIndex = position >= 10 ? 10 : position;
                app.pageIndex = position >= 10 ? 10 : position;
                app.programList = pl;
                if ((app.getProgramMap() != null) && (app.getProgramMap().size() > 100)) {
                    app.programMap = null;
                }
            }
        }
    }

    /**
     * Reopens the player on whatever list was last cached, showing a toast instead when it is
     * empty. Here enterToPley reflects only whether the service is running, without comparing
     * programs.
     */
    protected final void openAudioPlayer() {
        if (app.getProgramList() == null || app.getProgramList().size() <= 0) {
            toast.show(getResources().getString(R.string.empty_playlist));
            return;
        }
        Intent intent = new Intent(this, AudioPlayerActivity.class);
        boolean isStartAudioPlayer = ServiceUtil.isServiceRunning(this,
                "com.mimelor.xiaoyustory.service.AudioPlayerService");
        if (!isStartAudioPlayer) {
            intent.putExtra("enterToPley", false);
        } else {
            intent.putExtra("enterToPley", true);
        }
        intent.putExtra("isShowPayLayoutKey", true);
        bindAudioService();
        EventBus.getDefault().post(new ProgramInfoHolder("startAudioPlayerService"));
        startActivity(intent);
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. If bindService returns false,
     * serviceBound stays false, so the next call tries again.
     */
    protected final void bindAudioService() {
        if (!serviceBound) {
            Intent intent = new Intent(this, AudioPlayerService.class);
            serviceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The disconnect code is sent with arg1 3 and no replyTo, before the binding is released.
        // A RemoteException is ignored so that teardown continues.
        if (null != serviceMessenger) {
            Message msg = Message.obtain();
            msg.what = disconnectMessage;
            msg.arg1 = 3;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }

        final boolean isAudioPlayerServiceRunning = ServiceUtil.isServiceRunning(this,
                "com.mimelor.xiaoyustory.service.AudioPlayerService");

        // The service is unbound whenever this screen holds a binding.
        if (isAudioPlayerServiceRunning || serviceBound) {
            if (serviceBound) {
                // unbindService is reached only for a connection this screen bound. Clearing the
                // flag prevents a second unbind of the same connection.
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }
    }
}
