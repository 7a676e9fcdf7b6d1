/*
 * Lists the downloaded and in-progress audio items kept in the "AudioDownloads" database. Finished
 * items can be played, downloads can be paused or resumed, and items can be deleted one at a time
 * or all at once together with their files. initView builds the in-memory list from the database,
 * dropping records whose file is missing and whose size is above zero; initData then binds that
 * list to the grid adapter, so initView must run first. Download progress arrives as EventBus
 * events handled on the main thread, and network changes arrive through a NetworkType listener;
 * both update the database, the list and the grid. EventBus registration happens in onCreate, and
 * onDestroy removes it together with the network listener.
 */
package com.mimelor.xiaoyustory.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.common.commontool.NetworkType;
import com.common.commontool.util.FileUtil;
import com.mimelor.xiaoyustory.BaseProgramActivity;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.adapter.ProgramDownloadAdapter;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.download.DownloadEvent;
import com.mimelor.xiaoyustory.download.DownloadManager;
import com.mimelor.xiaoyustory.localdb.DownloadDatabase;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.util.UsageLimitUtil;
import com.mimelor.xiaoyustory.widget.CustomDialog2;
import com.mimelor.xiaoyustory.widget.RoundProgressBar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载页面
 * 
 */
public class DownloadActivity extends BaseProgramActivity implements View.OnClickListener,
                                                                     AdapterView.OnItemClickListener,
                                                                     NetworkType.NetworkChangeListener,
                                                                     ApkConfig, ProgramDownloadAdapter.ProgramActionListener {

    
    // ================================界面控件================================//
    /** 编辑控件 */
    ImageView editImageView = null;

    /** 返回控件 */
    private ImageView backImage = null;

    /** 下载列表控件 */
    private GridView downloadGrid = null;

    /** 删除按钮 */
    Button deleteButton = null;

    /** 无结果显示布局 */
    private LinearLayout noResultLayout = null;
    
    // ================================其他================================//
    /** 下载信息列表(数据库) */
    DownloadDatabase downloadDb = null;

    /** 下载信息列表(内存) */
    List<ProgramInfoData> downloadList = null;

    /** 下载适配器 */
    ProgramDownloadAdapter adapter = null;

    /** 编辑状态 */
    private Boolean editMode = false;

    /** 是否暂停下载 */
    private boolean paused = false;
    
    /** 手机网络状态变化监听器 */
    private NetworkType networkType = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.pageName = "DownloadActivity";
        // This pairs with the unregister in onDestroy; without it no DownloadEvent reaches
        // onEventMainThread.
        EventBus.getDefault().register(this);
    }
    
    @Override
    protected final void initData() {
        super.initData();
        
        editImageView = (ImageView) findViewById(R.id.edit_imageView);
        backImage = (ImageView) findViewById(R.id.back_imageView);
        downloadGrid = (GridView) findViewById(R.id.download_gridView);
        deleteButton = (Button) findViewById(R.id.btn_delete);
        noResultLayout = (LinearLayout) findViewById(R.id.layout_noresult);
        
        // Uses the list built in initView; the empty-state check that follows shows the no-result
        // layout when nothing was kept.
        adapter = new ProgramDownloadAdapter(downloadGrid, this, downloadList, false);
        downloadGrid.setAdapter(adapter);
        updateEmptyState();
    }

    @Override
    protected final void initView() {
        super.initView();
        downloadDb = new DownloadDatabase(this, "AudioDownloads");
        // The listener field routes every network change to onNetworkChanged; networkType is
        // unregistered in onDestroy.
        networkType = new NetworkType(this.context.getApplicationContext());
        networkType.listener = this;
        downloadList = new ArrayList<ProgramInfoData>();
        List<ProgramInfoData> localDownadList = downloadDb.getAllPrograms();
        // A record whose file exists is kept. A record with no file is kept only while its size is
        // still zero; with a size above zero its row is deleted and it is left out of the list.
        if ( localDownadList.size() > 0 ) {
        	for ( int i = 0; i < localDownadList.size(); i++ ) {
	        	if ( FileUtil.exists(localDownadList.get(i).getFilePath()) ) {
			          downloadList.add(localDownadList.get(i));
		        } else {
		           // 文件不存在但已记录大小时，删除数据库记录
		           if (localDownadList.get(i).getProgramSize() > 0) {
		        	   downloadDb.deleteVideo(localDownadList.get(i).getVideoId());
		           } else {
		        	   downloadList.add(localDownadList.get(i));
		           }
		        }
        	}
        }        
    }

    /**
     * 视图监听事件初始化
     */
    @Override
    protected final void initListener() {
        super.initListener();
        
        editImageView.setOnClickListener(this);
        backImage.setOnClickListener(this);
        downloadGrid.setOnItemClickListener(this);
        deleteButton.setOnClickListener(this);
        adapter.actionListener = this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_imageView:
            finish();
            break;
        case R.id.edit_imageView:
            // Edit mode cannot be entered while the list is empty; a toast is shown and the icon
            // stays unchanged.
            if (downloadList == null || downloadList.size() <= 0) {
                toast.show(R.string.download_empty_resource);
                return;
            }
            //编辑状态下
            if (editMode) {
                editImageView.setImageResource(R.mipmap.icon_edit);
                deleteButton.setVisibility(View.GONE);
                editMode = false;
            } else {
                editImageView.setImageResource(R.mipmap.icon_complete);
                deleteButton.setVisibility(View.VISIBLE);
                editMode = true;
            }
            // The adapter's editable flag mirrors editMode, and the redraw lets every cell pick up
            // the change.
            adapter.editable = editMode;
            adapter.notifyDataSetChanged();
            break;
        case R.id.btn_delete:
            final CustomDialog2 dialog = CustomDialog2.newInstance(this.context);
            dialog.setTitle(R.string.delete);
            dialog.setMessage(R.string.delete_all);
            dialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // For each item, the .mp3 file at a path built from external storage and the
                    // video name is deleted and the manager's delete is called. The database and
                    // the list are cleared only after that; updateEmptyState then leaves edit
                    // mode, because the list is now empty.
                    if (downloadList.size() > 0) {
                        for (int i = 0; i < downloadList.size(); i++) {
                           FileUtil.deleteFile(CommonUtil.getExternalStoragePath() + "/XiaoyuStoryApp/Download/"
                                               + downloadList.get(i).getVideoName() + ".mp3");
                           DownloadManager.delete(DownloadActivity.this, downloadList.get(i));
                        }
                        downloadDb.clearAll();
                        downloadList.clear();
                        if (adapter != null) {
                            adapter.setPrograms(downloadList);
                        }
                        editImageView.setImageResource(R.mipmap.icon_edit);
                        deleteButton.setVisibility(View.GONE);
                        updateEmptyState();    
                    }
                }
            });
            dialog.setCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show(getFragmentManager(), "DownloadActivity");
            break;
        default:
            break;
        }
    }
    
    /**
     * With an empty list, this leaves edit mode, hides delete, resets the edit icon and shows the
     * no-result layout. Otherwise it only hides that layout.
     */
    final void updateEmptyState() {
        if (downloadList == null || downloadList.size() <= 0) {
            editMode = false;
            if (adapter != null) {
                adapter.editable = false;
            }
            deleteButton.setVisibility(View.GONE);
            noResultLayout.setVisibility(View.VISIBLE);
            editImageView.setImageResource(R.mipmap.icon_edit);
            return;
        }
        noResultLayout.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only items whose isFinish flag is 1 start playback, which is given the whole list and
        // the tapped position.
        ProgramInfoData programInfo = downloadList.get(position);
        //当处于编辑模式时，播放器不可用
        if (!editMode) {
            if (programInfo.getIsFinish() == 1) {
                    super.playFromList(downloadList, position, "audioDownload");
            }
        }
    }
    
    @Override
    public final void onEditClick(ProgramInfoData programInfo, int position) {
        if (programInfo != null) {
            // Positions at or past the list size are ignored. The file and manager delete use the
            // passed programInfo, while the database row removed is the one for the list item at
            // position, so both must refer to the same item.
            if (downloadList.size() > position) {
                FileUtil.deleteFile(CommonUtil.getExternalStoragePath() + "/XiaoyuStoryApp/Download/"
                        + programInfo.getVideoName() + ".mp3");
                DownloadManager.delete(this, programInfo);
                downloadDb.deleteVideo(downloadList.get(position).getVideoId());
                downloadList.remove(position);
                if (adapter != null) {
                    adapter.setPrograms(downloadList);
                }
                updateEmptyState();
            }
        }
    }

    @Override
    public final void onDownloadClick(ProgramInfoData programInfo) {
        // isPause is true when the stored flag is not 1, so a running item (flag 0) is paused and
        // a paused item (flag 1) is resumed. Resuming also needs checkMobileNet to pass and either
        // the file to exist or the size to still be zero; otherwise the tap does nothing.
        boolean isPause = programInfo.getIsPause() == 1 ? false : true;
        if (programInfo != null) {
            if (isPause) {
                DownloadManager.pause(this, programInfo);
                updateDownloadState(programInfo, true);
            } else {
                if (UsageLimitUtil.checkMobileNet(this)
                		&& (FileUtil.exists(programInfo.getFilePath()) || programInfo.getProgramSize() == 0)) {
                    DownloadManager.resume(this, programInfo);
                    updateDownloadState(programInfo, false);
                }
            }
        }
    }

    public void onEventMainThread(DownloadEvent event) {
        // Per the inline comments, 1, 2 and 5 are progress, completion and error. State 3 marks
        // the event's item paused, and 4 reloads the list and clears that item's pause flag; 0 and
        // unknown codes do nothing.
        int state = event.state;
        switch (state) {
        case 0:
            break;
        case 1:
            // 下载进度
        	ProgramInfoData pro = event.program;
        	int progress = (int) event.progress;     
        	// The adapter is built here if a progress event arrives before one exists.
        	if ((downloadGrid != null) && (adapter == null)) {
                adapter = new ProgramDownloadAdapter(downloadGrid, this, downloadList, paused);
                downloadGrid.setAdapter(adapter);
                updateEmptyState(); 
        	}
        	// Only on-screen cells are touched, and the child index is the list position minus the
        	// first visible position: first visible 4 and position 6 gives child 2.
        	int position = adapter.indexOfVideo(pro.getVideoId());
        	if (position >= adapter.gridView.getFirstVisiblePosition()
        	        && position <= adapter.gridView.getLastVisiblePosition()) {
        	    RoundProgressBar progressBar = (RoundProgressBar) adapter.gridView
        	            .getChildAt(position - adapter.gridView.getFirstVisiblePosition())
        	            .findViewById(R.id.roundProgressBar);
        	    if (progressBar.getVisibility() == View.GONE) {
        	        progressBar.setVisibility(View.VISIBLE);
        	    }
        	    progressBar.setProgress(progress);
        	}
            break;
        case 2:
            // 下载完成
            ProgramInfoData programInfo = event.program;
            int errType = event.errorType;
            // Only errorType 1 with an existing row marks the item paused and finished in the
            // database and reloads the list; in every case the adapter is then given the current
            // list.
            if (errType == 1 && downloadDb.hasVideo(programInfo.getVideoId())) {
                downloadDb.setIsPause(1, programInfo.getVideoId());
                downloadDb.setIsFinish(1, programInfo.getVideoId());
                downloadList = downloadDb.getAllPrograms();
            }
            this.adapter.setPrograms(downloadList);
            break;
        case 3:
            programInfo = event.program;
            updateDownloadState(programInfo, true);
            break;
        case 5:
            // 下载出错
            programInfo = event.program;
            if (toast != null) {
                toast.show(R.string.download_fail);
            }
            // The error mark is drawn only for items whose isFinish is -1 and whose cell is
            // visible.
            if ( programInfo != null && programInfo.getIsFinish() == -1 && adapter != null) {
                int errorPosition = adapter.indexOfVideo(programInfo.getVideoId());
                if (errorPosition >= adapter.gridView.getFirstVisiblePosition()
                        && errorPosition <= adapter.gridView.getLastVisiblePosition()) {
                    ((RoundProgressBar) adapter.gridView
                            .getChildAt(errorPosition - adapter.gridView.getFirstVisiblePosition())
                            .findViewById(R.id.roundProgressBar)).setError(true);
                }
            }
            break;
        case 4:
            programInfo = event.program;
            if (adapter == null) {
                // The list is reloaded from the database in every branch that has a program. With
                // an existing adapter, the item with the event's video id gets its pause flag
                // cleared in memory and in the database, and then the adapter refreshes.
                downloadList = downloadDb.getAllPrograms();
                adapter = new ProgramDownloadAdapter(downloadGrid, this, downloadList, paused);
                downloadGrid.setAdapter(adapter);
            } else {
                if (programInfo != null) {
                    downloadList = downloadDb.getAllPrograms();
                    if (downloadList != null && downloadList.size() > 0) {
                        for (int i = 0; i < downloadList.size(); i++) {
                            if (downloadList.get(i).getVideoId() == programInfo.getVideoId()) {
                            	downloadList.get(i).setIsPause(0);
                            	downloadDb.setIsPause(0, programInfo.getVideoId());
                                break;
                            }
                        }
                        this.adapter.setPrograms(downloadList);
                    }
                }
            }
            // Runs for every state-4 event, so the no-result layout follows the reloaded list.
            updateEmptyState();
            break;
        default:
            break;
        }
    }

    /**
     * 更新下载状态.
     * @param programInfo 音视频信息
     * @param isPause 是否暂停
     */
    private void updateDownloadState(ProgramInfoData programInfo, boolean isPause) {
        if (programInfo != null) {
            // The flag is written to both the passed object and the database, so the in-memory
            // item and the stored row agree.
            programInfo.setIsPause(isPause ? 1 : 0);
            if (isPause) {
                downloadDb.setIsPause(1, programInfo.getVideoId());
            } else {
                downloadDb.setIsPause(0, programInfo.getVideoId());
            }
            int position = this.adapter.indexOfVideo(programInfo.getVideoId());
            if (position >= this.adapter.gridView.getFirstVisiblePosition()
                    && position <= this.adapter.gridView.getLastVisiblePosition()) {
                RoundProgressBar progressBar = (RoundProgressBar) this.adapter.gridView
                        .getChildAt(position - this.adapter.gridView.getFirstVisiblePosition())
                        .findViewById(R.id.roundProgressBar);
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setPause(isPause);
                // The percentage is computed in long to avoid overflow: 3,000,000 of 12,000,000
                // gives 100*3,000,000/12,000,000 = 25. A size of zero would divide by zero, so the
                // bar is set to 0 instead.
                long downloadedSize = FileUtil.getSize(programInfo.getFilePath());
                if (programInfo.getProgramSize() != 0) {
                    progressBar.setProgress((int) (100L * downloadedSize / programInfo.getProgramSize()));
                    return;
                }
                progressBar.setProgress(0);
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the EventBus registration from onCreate and stops the network monitor created in
        // initView.
        EventBus.getDefault().unregister(this);
        if (networkType != null) {
            networkType.unregister();
        }
    }

    @Override
    public final void onNetworkChanged(int state) {
        // Codes 0 and 1 are ignored. Any other code shows a toast, reloads the list and marks
        // every item whose pause flag is 0 as paused, both in memory and in the database.
        switch (state) {
        case 0:
        case 1:
            break;
        default:
            toast.show(R.string.no_net);
            //网络断开时，转为暂停状态，同时修改数据库
            downloadList = downloadDb.getAllPrograms();
            if (downloadList != null && downloadList.size() > 0) {
            	for (int i = 0; i < downloadList.size(); i++) {
                    if (downloadList.get(i).getIsPause() == 0) {
                       downloadList.get(i).setIsPause(1);
                      downloadDb.setIsPause(1, downloadList.get(i).getVideoId());
                    }
                }   
            }
            // Creates the adapter if none exists yet; otherwise it hands the freshly loaded list
            // to the existing one.
            if (adapter == null) {
                adapter = new ProgramDownloadAdapter(downloadGrid, DownloadActivity.this, downloadList, paused);
                downloadGrid.setAdapter(adapter);
            } else {
                adapter.setPrograms(downloadList);
            }
            break;
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_download;
    }
}
