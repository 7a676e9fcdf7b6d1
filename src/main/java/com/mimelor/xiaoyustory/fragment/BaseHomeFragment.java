/*
 * Base class for home-page fragments. It drives an optional banner carousel and turns a clicked
 * program into an activity launch plus a cached play queue. Subclasses create the banner in
 * initBanner, fill it through setBannerData, and call openProgram or cacheProgramList when the
 * user clicks. buildProgramInfo converts and filters the raw entries. The resulting queue,
 * selected index and page index go into shared ProApplication fields, which getCurrentProgram
 * reads back. Queues built on a click hold at most 50 entries, and the application's program map
 * is dropped once it holds more than 100 keys.
 */
package com.mimelor.xiaoyustory.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.common.commontool.util.StringUtil;
import com.mimelor.xiaoyustory.ProApplication;
import com.mimelor.xiaoyustory.activity.AudioPlayerActivity;
import com.mimelor.xiaoyustory.activity.MainActivity;
import com.mimelor.xiaoyustory.activity.PaySeriesActivity;
import com.mimelor.xiaoyustory.codec.ProgramInfoHolder;
import com.mimelor.xiaoyustory.datas.CategoryDatas;
import com.mimelor.xiaoyustory.datas.HomeMenuDatas;
import com.mimelor.xiaoyustory.datas.ImageList;
import com.mimelor.xiaoyustory.datas.ProgramDatas;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.service.ServiceUtil;
import com.mimelor.xiaoyustory.util.AppHelper;
import com.mimelor.xiaoyustory.widget.BannerImageLoader;
import com.youth.banner.Banner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @Description: 主页面 父类fragment
 */
public abstract class BaseHomeFragment extends BaseFragment {
    /**
     * This caps how many images setBannerData collects. With 12 programs and a cap of 8, only the
     * first 8 are shown.
     */
    protected int maxBannerCount = 8;
    Banner banner = null;
    ProApplication app = null;

    /**
     * 准备数据
     */
    protected void onDataReady() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // app is set here, before initBanner and onDataReady. openProgram and the cache methods
        // rely on it, so they must not run before this point.
        app = ProApplication.getInstance();
        initBanner();
        // banner stays null unless initBanner assigns it. When assigned, it starts with an empty
        // list that setBannerData replaces later.
        if (banner != null) {
            // 空图片列表、图片加载器、5秒轮播间隔，然后启动
            banner.setImages(new ArrayList<>());
            banner.setImageLoader(new BannerImageLoader());
            banner.setDelayTime(5000);
            banner.start();
        }
        onDataReady();
    }

    /**
     * 初始化Banner
     */
    protected void initBanner() {
    }

    /**
     * 设置Banner数据
     *
     * @param data
     */
    protected final void setBannerData(ProgramDatas data) {
        // Without a banner, or with no entries in data, the banner keeps its current images.
        if (banner == null)
            return;
        if (data != null && data.getList() != null && data.getList().size() > 0) {
            programLists = data.getList();
            List<String> images = new ArrayList<String>();
            for (int i = 0; i < programLists.size(); i++) {
                List<ImageList> imgLists = programLists.get(i).getImageList();
                // Each program's image is chosen in order: the first image of type 4, otherwise
                // the first image, otherwise the default URL if that one is empty. Example: types
                // [1, 4, 3] pick the second image; types [1, 3] pick the first.
                if (imgLists != null && imgLists.size() > 0) {
                    String fileurl = null;
                    for (int j = 0; j < imgLists.size(); j++) {
                        if (imgLists.get(j).getType() == 4) {
                            fileurl = imgLists.get(j).getFileurl();
                            break;
                        }
                    }
                    if (fileurl == null) {
                        fileurl = imgLists.get(0).getFileurl();
                    }
                    if (StringUtil.isEmpty(fileurl)) {
                        fileurl = "http://test.picture.com:4444/test.jpg";
                    }
                    images.add(fileurl);
                } else {
                    // A program with no image list uses its own imageUrl, or the default URL when
                    // that is empty.
                    String imageUrl = programLists.get(i).getImageUrl();
                    if (StringUtil.isEmpty(imageUrl)) {
                        imageUrl = "http://test.picture.com:4444/test.jpg";
                    }
                    images.add(imageUrl);
                }
                if (images.size() > 0 && images.size() >= maxBannerCount) {
                    break;
                }
            }
            // 替换Banner的图片列表并重新启动
            banner.update(images);
        }
    }

    private List<ProgramList> programLists = null;

    /**
     * 节目网格列表点击事件
     *
     * @param homeMenuData
     * @param categoryData
     * @param programLists 当前子分类二级列表的集合
     * @param position     点击项在当前子分类二级列表的position
     * @param groupTotalNum      该子分类的二级列表总数量
     */
    protected final void openProgram(HomeMenuDatas homeMenuData,
                                  CategoryDatas categoryData, List<ProgramList> programLists,
                                  int position, int groupTotalNum) {
        // A position past the end of the list does nothing.
        if (programLists == null || programLists.size() <= position) {
            return;
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        ProgramList programList = programLists.get(position);
        // Only mediaType 1 entries open anything. Type 1 goes to the series page and type 2 goes
        // to the audio player. Any other type, or any other media type, returns without starting
        // an activity.
        if (programList.getMediaType() == 1) {
            if (programList.getType() == 1) {
                //系列
                ProgramInfoData data = buildProgramInfo(homeMenuData, categoryData, programList);
                intent.setClass(getActivity(), PaySeriesActivity.class);
                bundle.putSerializable("programInfoData", data);
                // A series opened from the "changtingka" category also carries comeFrom =
                // "converted".
                if (null != categoryData && "changtingka".equals(categoryData.getCode())) {
                    bundle.putString("comeFrom", "converted");
                }
            } else if (programList.getType() == 2) {
                //单集
                app.currentProgram = null;
                // The player is told to keep playing only when the audio service is running and
                // its current program has the same id as the clicked entry. This check must come
                // before cachePlayList, because cachePlayList overwrites the queue state that
                // getCurrentProgram reads.
                boolean isExistsService = ServiceUtil.isServiceRunning(getActivity(),
                        "com.mimelor.xiaoyustory.service.AudioPlayerService");
                if (isExistsService) {
                    ProgramInfoData currentProgram = getCurrentProgram();
                    if (currentProgram != null && programList.getId() == currentProgram.getVideoId()) {
                        bundle.putBoolean("enterToPley", true);
                    } else {
                        bundle.putBoolean("enterToPley", false);
                    }
                } else {
                    bundle.putBoolean("enterToPley", false);
                }
                // An event is posted on the default EventBus asking for the audio player service
                // to start.
                ProgramInfoHolder event = new ProgramInfoHolder("startAudioPlayerService");
                de.greenrobot.event.EventBus.getDefault().post(event);
                cachePlayList(homeMenuData, categoryData, programLists, position);
                bundle.putSerializable("categoryKey", categoryData);
                //音频应该缓存50条
                int startRequestPosition = 0;
                if (position > 10) {
                    startRequestPosition = position - 10;
                }
                if (programLists != null && programLists.size() > 0) {
                    if (programLists.size() > startRequestPosition+50) {
                        startRequestPosition += 50;
                    } else {
                        startRequestPosition = programLists.size();
                    }
                }
                bundle.putInt("startRequestPositionKey", startRequestPosition);
                // The total group size is passed on separately from the window, since the cached
                // list holds only part of it.
                bundle.putInt("groupTotalNumKey", groupTotalNum);
                intent.setClass(getActivity(), AudioPlayerActivity.class);
            } else {
                return;
            }
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Converts the whole list (not limited to 50), keeps the entries that buildProgramInfo
     * accepts, and stores them as the queue with both indices reset to 0. When hosted by
     * MainActivity, it then binds the audio service and asks it for its state.
     */
    protected final void cacheProgramList(HomeMenuDatas homeMenuData,
                                          CategoryDatas categoryData,
                                          final List<ProgramList> programLists) {
        if (categoryData == null || programLists == null || programLists.size() <= 0) {
            return;
        }
        List<ProgramInfoData> playList = new ArrayList<ProgramInfoData>();
        for (int i = 0; i < programLists.size(); i++) {
            ProgramInfoData data = buildProgramInfo(homeMenuData, categoryData, programLists.get(i));
            if (data != null) {
                playList.add(data);
            }
        }
        if (playList.size() > 0) {
            final ProApplication application = ProApplication.getInstance();
            application.selectedIndex = 0;
            application.pageIndex = 0;
            application.programList = playList;
            if (application.getProgramMap() != null
                    && application.getProgramMap().size() > 100) {
                application.programMap = null;
            }
            if (getActivity() instanceof MainActivity) {
                final MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.bindAudioService();
                    // If the service messenger is not connected yet, the state request is retried
                    // once after 400 ms through the activity's handler. If that handler is null,
                    // no request is sent.
                    if (activity.serviceMessenger == null) {
                        if (activity.messageHandler != null) {
                            activity.messageHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.sendStateRequest();
                                }
                            }, 400L);
                        }
                    } else {
                        activity.sendStateRequest();
                    }

                }
            }
        }
    }

    /*
     * 缓存节目列表信息
     */
    private void cachePlayList(final HomeMenuDatas homeMenuData,
                               final CategoryDatas categoryData,
                               final List<ProgramList> programLists,
                               final int position) {
        // The queue covers at most 50 entries and starts 10 before the clicked position.
        // selectedIndex is first set to the clicked entry's offset in that window: 10, or the
        // position itself when the position is 10 or less. Example: position 25 gives a window of
        // 15 to 65 and an offset of 10. If buildProgramInfo rejects the clicked entry, this preset
        // offset is kept.
        int selectedIndex = 0;
        if (position > 10) {
            selectedIndex = 10;
        } else {
            selectedIndex = position;
        }
        int startPositionNum = 0;
        if (position > 10) {
            startPositionNum = position - 10;
        }

        if (programLists != null && programLists.size() > 0) {
            int length = 50;
            if (programLists.size() > startPositionNum + length) {
                length = startPositionNum + length;
            } else {
                length = programLists.size();
            }
            List<ProgramInfoData> playList = new ArrayList<ProgramInfoData>();
            for (int i = startPositionNum; i < length; i++) {
                // Entries that buildProgramInfo rejects are dropped, so later entries shift left
                // in playList; selectedIndex is taken from the clicked entry's place in playList.
                ProgramInfoData data = buildProgramInfo(homeMenuData, categoryData, programLists.get(i));
                if (data != null) {
                    if (i == position) {
                        selectedIndex = playList.size();
                    }
                    playList.add(data);
                }
            }
            if (playList.size() > 0) {
                // pageIndex is set to the same value as selectedIndex.
                app.selectedIndex = selectedIndex;
                app.pageIndex = selectedIndex;
                app.programList = playList;
                if (app.getProgramMap() != null
                        && app.getProgramMap().size() > 100) {
                    app.programMap = null;
                }
            }
        }
    }

    public void onRefresh() {
    }

    /**
     * Returns the entry at selectedIndex in the cached queue. A series entry (type 1) is instead
     * resolved through the program map by its video id, taking the episode at pageIndex. The
     * result is null when an index is out of range or when the map or key is missing.
     */
    static ProgramInfoData getCurrentProgram() {
        ProApplication application = ProApplication.getInstance();
        int selectedIndex = application.selectedIndex;
        int pageIndex = application.pageIndex;
        List<ProgramInfoData> list = application.getProgramList();
        if (list != null && list.size() > selectedIndex) {
            if (list.get(selectedIndex).getType() == 1) {
                Map<Integer, List<ProgramInfoData>> programMap = application.getProgramMap();
                if (programMap != null
                        && programMap.containsKey(list.get(selectedIndex).getVideoId())) {
                    List<ProgramInfoData> list2 = programMap.get(list.get(selectedIndex).getVideoId());
                    if (list2 != null && list2.size() > pageIndex) {
                        return list2.get(pageIndex);
                    }
                }
            } else {
                return list.get(selectedIndex);
            }
        }
        return null;
    }

    /**
     * Returns null for a null entry, for types 15 and 6, and for "changtingka" entries whose
     * listen card status is 1. homeMenuData is dereferenced without a check, so it must be
     * non-null.
     */
    private static ProgramInfoData buildProgramInfo(HomeMenuDatas homeMenuData, CategoryDatas categoryData, ProgramList programList) {
        if (programList == null) {
            return null;
        }
        if (programList.getType() == 15 || programList.getType() == 6) {
            return null;
        }
        // 畅听卡分类中状态为1的节目不加入
        if (null != categoryData && "changtingka".equals(categoryData.getCode())
                && programList.getListenCard() != null && programList.getListenCard().getStatus() == 1) {
            return null;
        }
        ProgramInfoData data = new ProgramInfoData();
        data.setParentId(homeMenuData.getId());
        data.setParentName(homeMenuData.getName());
        data.setParentImageUrl(null);
        // A series fills the compilation fields and the video fields from the same id, name and
        // image. A single episode clears the compilation fields.
        if (programList.getType() == 1) {
            //系列
            data.setCompilationId(programList.getId());
            data.setCompilationName(programList.getName());
            data.setCompilationImage(programList.getImageUrl());
            data.setVideoId(programList.getId());
            data.setVideoName(programList.getName());
            data.setVideoImageUrl(programList.getImageUrl());
        } else if (programList.getType() == 2) {
            //单集
            data.setCompilationId(0);
            data.setCompilationName(null);
            data.setCompilationImage(null);
            data.setVideoId(programList.getId());
            data.setVideoName(programList.getName());
            data.setVideoImageUrl(programList.getImageUrl());
            // In the "xiaowenhao" category, a missing image or one ending in the default image
            // path is replaced by the category's first image of type 0. If the category has images
            // but none of type 0, the video image becomes null. If the category has no images, the
            // original image is kept.
            if (null != categoryData && "xiaowenhao".equals(categoryData.getCode())) {
                if (StringUtil.isNullOrEmpty(programList.getImageUrl())
                        || programList.getImageUrl().endsWith("/epgserver/images/default.jpg")) {
                    //默认图 用小问号分类中类型为0的图片
                    List<ImageList> plcImgList = categoryData.getImageList();
                    String imgUrl = null;
                    if (plcImgList != null && plcImgList.size() > 0) {
                        for (int i = 0; i < plcImgList.size(); i++) {
                            if (plcImgList.get(i) == null) {
                                continue;
                            }
                            if (plcImgList.get(i).getType() == 0) {
                                imgUrl = plcImgList.get(i).getFileurl();
                                break;
                            }
                        }
                        data.setVideoImageUrl(imgUrl);
                    }
                }
            }
        }
        // The recommend image is the first image of type 4, or null if there is none. It is left
        // unset when there are no images.
        List<ImageList> imgList = programList.getImageList();
        if (imgList != null && imgList.size() > 0) {
            String fileurl = null;
            for (int i = 0; i < imgList.size(); i++) {
                if (imgList.get(i).getType() == 4) {
                    fileurl = imgList.get(i).getFileurl();
                    break;
                }
            }
            data.setRecommendImgUrl(fileurl);
        }
        //免费与产品信息
        if (AppHelper.isFreeTrialValid(programList.getCharge())) {
            data.setFree(0);
            data.setProductid(programList.getCharge().get(0).getProductid());
            data.setProductprice(0);
        } else {
            if (programList.getCharge() != null && programList.getCharge().size() > 0) {
                data.setFree(programList.getCharge().get(0).getFree());
                data.setProductid(programList.getCharge().get(0).getProductid());
                data.setProductprice(programList.getCharge().get(0).getProductprice());
            }
        }
        data.setParentIsSeries(0);
        data.setType(programList.getType());
        data.setMediaType(programList.getMediaType());
        data.setProgramListUrl(programList.getProgramListUrl());
        data.setDetailUrl(programList.getDetailUrl());
        data.setTerminalStateUrl(programList.getTerminalStateUrl());
        data.setDuration(programList.getDuration());
        data.setPlayCount(programList.getPlaycount());
        data.setLikeCount(programList.getLikeCount());
        data.setToggleLike(programList.getToggleLike());
        return data;
    }

    /**
     * 跳转到分类页
     *
     * @param clazz
     * @param categoryData
     * @param menuData
     */
    protected final void startCategoryActivity(Context ctx,
                                               Class<?> clazz, final CategoryDatas categoryData,
                                               HomeMenuDatas menuData) {
        // A null category does nothing. The category and the menu data are passed under the keys
        // categoryDataIntent and homeMenuData.
        if (categoryData == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(ctx, clazz);
        Bundle bundle = new Bundle();
        bundle.putSerializable("categoryDataIntent", categoryData);
        bundle.putSerializable("homeMenuData", menuData);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 缓存播放优先级对象
     *
     * @param list
     * @param index
     */
    final void cacheCurrentList(List<ProgramInfoData> list, int index) {
        // Returns early when index is not inside the list.
        if (list == null || list.size() <= index) {
            return;
        }
        // length becomes the smaller of the list size and 50. The first length entries are copied,
        // not a window around index, and index is stored as given.
        int length = 50;
        if (list.size() > length) {
            length = 50;
        } else {
            length = list.size();
        }
        List<ProgramInfoData> datas = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            datas.add(list.get(i));
        }
        if (datas.size() > 0) {
            app.selectedIndex = index;
            app.pageIndex = index;
            app.programList = datas;
            if (app.getProgramMap() != null) {
                if (app.getProgramMap().size() > 100) {
                    app.programMap = null;
                }
            }
        }

    }

    /**
     * The banner stops auto-play while the fragment is hidden and resumes it when shown again.
     */
    @Override
    protected void onHidden() {
        super.onHidden();
        if (banner != null) {
            banner.stopAutoPlay();
        }
    }

    @Override
    protected void onShown() {
        super.onShown();
        if (banner != null) {
            banner.startAutoPlay();
        }
    }
}
