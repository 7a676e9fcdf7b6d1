/*
 * Shows the comment thread of one post and lets the user add text or voice comments, reply, delete
 * and like. Comment pages and actions use endpoint URLs kept in IndexDB, and most network
 * callbacks post a numbered Message to the SafeHandler. Its handlerCallback parses the JSON,
 * updates messageList and refreshes MessageAdapter. The adapter reports taps back through the
 * MessageActionCallback methods, where a CommentConfig switches the single input bar between
 * plain, public-comment and reply mode, each with its own draft. A global-layout listener measures
 * the soft keyboard to reset the input or scroll the tapped item above the bar.
 */
package com.mimelor.xiaoyustory.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.commontool.util.DensityUtils;
import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.BaseActivity;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.loadviewcallback.EmptyCallback;
import com.mimelor.xiaoyustory.loadviewcallback.ErrorCallback;
import com.mimelor.xiaoyustory.loadviewcallback.LoadingCallback;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.message.adapter.MessageAdapter;
import com.mimelor.xiaoyustory.message.data.AddCommentData;
import com.mimelor.xiaoyustory.message.data.CommentConfig;
import com.mimelor.xiaoyustory.message.data.CommentDatas;
import com.mimelor.xiaoyustory.message.data.DynamicDatas;
import com.mimelor.xiaoyustory.message.data.LikeMessageInfo;
import com.mimelor.xiaoyustory.message.data.MessageDatas;
import com.mimelor.xiaoyustory.message.data.MessageInfo;
import com.mimelor.xiaoyustory.message.data.RequestUrlMap;
import com.mimelor.xiaoyustory.message.data.User;
import com.mimelor.xiaoyustory.message.widget.AudioRecordPopup;
import com.mimelor.xiaoyustory.message.widget.CommentListView;
import com.mimelor.xiaoyustory.okhttp.MultipartPostThread;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.util.StatusBarUtil;
import com.mimelor.xiaoyustory.widget.RefreshRecycleView;
import com.handmark.pulltorefresh.library.PullToRefreshLayout;
import com.kingja.loadsir.callback.Callback;
import com.kingja.loadsir.core.LoadService;
import com.kingja.loadsir.core.LoadSir;
import com.kingja.loadsir.core.Transport;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own click, record-popup, pull-to-refresh and adapter-action listener, so all
 * these entry points share the fields below.
 */
public class MessageActivity extends BaseActivity implements View.OnClickListener, ApkConfig, MessageActionCallback, AudioRecordPopup.RecordListener, PullToRefreshLayout.OnRefreshListener {

    public static final String TAG = MessageActivity.class.getSimpleName();
    /**
     * Total taken from the first page that reports it (only while the value is 0 or less), then
     * moved by one on each top-level add or delete. It drives the title text and tells onLoadMore
     * when paging is done.
     */
    private int commentCount = 0;

    private boolean isLoaded = false;

    LinearLayout rootLayout = null;

    private TextView titleView = null;
    private ImageView backButton = null;

    private PullToRefreshLayout refreshLayout = null;
    RefreshRecycleView recyclerView = null;
    LinearLayoutManager layoutManager = null;

    LinearLayout inputLayout = null;
    private ImageView recordButton = null;
    private EditText inputEditText = null;
    private TextView sendButton = null;
    AudioRecordPopup popupWindow = null;

    private InputMethodManager inputMethodManager = null;
    SafeHandler handler = null;

    private MessageAdapter adapter = null;
    private List<MessageDatas> messageList = null;

    /**
     * Measurements read by computeScrollOffset: rootHeight, inputLayoutHeight and
     * lastKeyboardHeight are captured in the layout listener; itemHeight, replyOffset and
     * publicOffset come from onCommentConfig.
     */
    int rootHeight = 0;
    int inputLayoutHeight = 0;
    int lastKeyboardHeight = 0;
    int itemHeight = 0;
    int replyOffset = 0;
    int publicOffset = 0;

    /**
     * Non-null while the bar is in public-comment or reply mode; null means a plain top-level
     * comment. hideSoftInput sets it back to null.
     */
    CommentConfig commentConfig = null;
    /**
     * Unsent text for each input mode: hideSoftInput saves it and setupCommentInput restores it. A
     * send clears all three.
     */
    private String normalDraft = null;
    private String publicDraft = null;
    private String replyDraft = null;

    private AppConfig appManager = null;
    private ProgramInfoData programInfo = null;
    private DynamicDatas dynamicData = null;
    private MessageDatas messageData = null;
    private String userId = null;
    private String nickname = null;
    /**
     * postId, postType and rootCommentId identify the thread being queried; rootCommentId is sent
     * only while the list is still empty and is cleared after that.
     */
    private int postId = 0;
    private int postType = 0;
    private String rootCommentId = "";

    /**
     * Input to open after the first load ends: 0 none, 1 keyboard, 2 voice popup, as handled in
     * showLoadState. It is reset to 0 once used.
     */
    int softInputType = 0;
    /**
     * Set after a successful add, edit, delete or like, so onBackPressed knows to set a result.
     */
    private boolean hasChanged = false;

    LoadService loadService = null;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.pageName = TAG;

        // handler is only assigned in initView, so it is non-null here only if super.onCreate has
        // already run initView. The delayed message 0 then starts the first loadComments.
        if (this.handler != null) {
            this.handler.sendEmptyMessageDelayed(0, 100);
        }
    }

    @Override
    public void onBackPressed() {
        // The result code is set only when data on this screen changed; otherwise no explicit
        // result is set.
        if (this.hasChanged) {
            this.setResult(1001);
        }

        super.onBackPressed();
    }

    @Override
    protected final void initData() {
        super.initData();

        this.titleView = (TextView) this.findViewById(R.id.tv_title);
        this.titleView.setText(getResources().getString(R.string.all_comment));
        this.backButton = (ImageView) this.findViewById(R.id.iv_back);

        this.rootLayout = (LinearLayout) this.findViewById(R.id.layout_activity);
        this.recyclerView = (RefreshRecycleView) this.findViewById(R.id.recycler_view);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.adapter = new MessageAdapter(this);
        this.recyclerView.setAdapter(this.adapter);

        this.inputLayout = (LinearLayout) this.findViewById(R.id.layout_input_message);
        this.recordButton = (ImageView) this.findViewById(R.id.iv_record);
        this.inputEditText = (EditText) this.findViewById(R.id.et_edit_message);
        this.sendButton = (TextView) this.findViewById(R.id.tv_send_message);

        this.refreshLayout = (PullToRefreshLayout) this.findViewById(R.id.rl_recycle_layout);

        this.popupWindow = new AudioRecordPopup(this, this.rootLayout);

        // Input stays disabled until the first page request answers; handler messages 1 and 6 both
        // enable it again.
        this.setInputEnabled(false);

        // LoadSir wraps the refresh layout with loading, error and empty pages. A reload tap acts
        // only while the error page is showing: it switches to loading and fetches again.
        this.loadService = LoadSir.getDefault().register(this.refreshLayout, new Callback.OnReloadListener() {
            @Override
            public void onReload(View v) {
                if (ErrorCallback.class.equals(loadService.getCurrentCallback())) {
                    loadService.showCallback(LoadingCallback.class);
                    loadComments();
                }
            }
        }).setCallBack(EmptyCallback.class, new Transport() {
            @Override
            public void order(Context context, View view) {
                // Fills the empty page's text each time that page is shown.
                TextView tipTextView = (TextView) view.findViewById(R.id.tv_empty);
                tipTextView.setText(R.string.empty_tip);
            }
        });
    }

    private void setInputEnabled(boolean enabled) {
        this.inputLayout.setEnabled(enabled);
        this.recordButton.setEnabled(enabled);
        this.inputEditText.setEnabled(enabled);
        this.sendButton.setEnabled(enabled);
    }

    @Override
    protected final void initView() {
        super.initView();

        // The handler must exist before any request runs, because every network callback posts
        // through it and skips posting when it is null.
        this.handler = new SafeHandler(this.handlerCallback);

        if (this.getIntent() != null) {
            this.dynamicData = (DynamicDatas) this.getIntent().getSerializableExtra("dynamicDatasIntent");
            this.messageData = (MessageDatas) this.getIntent().getSerializableExtra("messageDatasIntent");
            this.programInfo = (ProgramInfoData) this.getIntent().getSerializableExtra("cur_program_Info_Data");
            this.postType = this.getIntent().getIntExtra("program_type", 0);
            this.softInputType = this.getIntent().getIntExtra("message_softinput_type", 0);
        }

        // Sources are checked in order: program info, then dynamic data, then message data. Only
        // the last two supply a root comment id.
        if (this.programInfo != null) {
            // In this branch postType keeps the program_type intent extra; the other two branches
            // overwrite it with the source's own type.
            this.postId = this.programInfo.getVideoId();
            this.rootCommentId = "";
        } else if (this.dynamicData != null) {
            this.postId = this.dynamicData.getPostId();
            this.postType = this.dynamicData.getPostType();
            this.rootCommentId = this.dynamicData.getRoot_commentId();
        } else if (this.messageData != null) {
            this.postId = this.messageData.getPostId();
            this.postType = this.messageData.getPostType();
            this.rootCommentId = this.messageData.getRootCommentId();
        }

        // If AppConfig has no instance, userId and nickname stay null and are sent that way as the
        // comment author fields.
        this.appManager = AppConfig.getInstance();
        if (this.appManager != null) {
            this.userId = this.appManager.customerInfo.getUserid();
            this.nickname = this.appManager.customerInfo.getNickname();
        }

        this.inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected final void initListener() {
        super.initListener();
        // Reacts to the window shrinking or growing as the keyboard opens or closes. Repeated
        // layout passes with an unchanged height are ignored.
        this.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootLayout.getWindowVisibleDisplayFrame(r);
                int statusBarHeight = StatusBarUtil.getStatusBarHeight(context);
                int screenHeight = rootLayout.getRootView().getHeight();
                // Pinning top to the status-bar height makes the difference below equal the
                // keyboard height plus the status bar. Example: screen 1920, visible bottom 1200,
                // status bar 60 gives 1920 - (1200 - 60) = 780; with no keyboard, bottom 1920
                // gives 60.
                if (r.top != statusBarHeight) {
                    r.top = statusBarHeight;
                }
                int keyboardHeight = screenHeight - (r.bottom - r.top);
                if (keyboardHeight == lastKeyboardHeight) {
                    return;
                }
                lastKeyboardHeight = keyboardHeight;
                rootHeight = screenHeight;
                inputLayoutHeight = inputLayout.getHeight();
                // Under 150 px the keyboard counts as closed. While an automatic open is still
                // pending (softInputType not 0), nothing is reset so that open is not undone;
                // otherwise hideSoftInput saves the draft and returns the bar to plain mode.
                if (keyboardHeight < 150) {
                    if (softInputType != 0) {
                        return;
                    }

                    hideSoftInput();
                    return;
                }

                // Keyboard open: apply the current mode's hint and draft, then, if a comment
                // target is set, scroll that item so the relevant part sits just above the input
                // bar.
                setupCommentInput(commentConfig);

                if (layoutManager != null && commentConfig != null) {
                    layoutManager.scrollToPositionWithOffset(commentConfig.messagePosition, computeScrollOffset(commentConfig));
                }
            }
        });
        this.backButton.setOnClickListener(this);
        this.recordButton.setOnClickListener(this);
        this.sendButton.setOnClickListener(this);
        this.popupWindow.listener = this;
        this.refreshLayout.setOnRefreshListener(MessageActivity.this);
        this.adapter.listener = MessageActivity.this;

        this.inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The send button shows its label and active image only while there is text.
                if (editable.length() > 0) {
                    sendButton.setText(getString(R.string.send));
                    sendButton.setBackgroundResource(R.mipmap.input_send_button);
                } else {
                    sendButton.setText("");
                    sendButton.setBackgroundResource(R.mipmap.input_send_button_disable);
                }

                // A warning toast appears when the text reaches exactly 200 characters.
                if (editable.length() == 200) {
                    toast.show(R.string.tips_report5);
                }
            }
        });
    }

    /**
     * Shows the list when it has items, otherwise the error page if {@code loadSuccess} is set
     * or the empty page; then opens the input requested in the intent.
     */
    private void showLoadState(boolean loadSuccess) {
        if (this.messageList != null && this.messageList.size() > 0) {
            this.loadService.showSuccess();
        } else if (loadSuccess) {
            this.loadService.showCallback(ErrorCallback.class);
        } else {
            this.loadService.showCallback(EmptyCallback.class);
        }

        // Runs 150 ms after the page state is set. Because softInputType is set to 0 afterwards,
        // the keyboard or voice popup asked for in the intent opens at most once, even though
        // showLoadState also runs after sends and deletes.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (softInputType == 0) {
                    return;
                }

                if (softInputType == 1) {
                    // pop up the softkeyboard...
                    showSoftInput();
                } else if (softInputType == 2) {
                    // pop up the voice input box..
                    popupWindow.show();
                }

                softInputType = 0;
            }
        }, 150);
    }

    /**
     * Requests the next page of 20 comments, starting after those already held. A response reaches
     * the handler as message 1 and a failure as message 6. Without network it only shows a toast
     * and leaves the page state unchanged.
     */
    public final void loadComments() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            this.toast.show(R.string.network_invalid);
            return;
        }

        // Paging offset: with 20 comments held, start is 20 and the request asks for items 20 to
        // 39.
        int startIndex = 0;
        if (this.messageList != null && this.messageList.size() > 0) {
            startIndex = this.messageList.size();
        }

        IndexDB indexDB = new IndexDB(this);
        String queryCommentsUrl = indexDB.getValue("queryCommentsUrl");
        // The error page is shown only when nothing is displayed yet; a failure while paging keeps
        // the existing list visible.
        if (StringUtil.isNullOrEmpty(queryCommentsUrl)) {
            if (this.messageList == null || this.messageList.size() <= 0) {
                this.loadService.showCallback(ErrorCallback.class);
            }

            return;
        }

        // The root comment id limits only the first page; later pages are requested without it.
        if (this.messageList != null && this.messageList.size() > 0 && !StringUtil.isNullOrEmpty(this.rootCommentId)) {
            this.rootCommentId = "";
        }

        String paramInfo = "usertoken=%1$s&postId=%2$d&postType=%3$d&s_userid=%4$s&start=%5$d&pageSize=%6$d&root_comment_id=%7$s&type=AndroidMobile";
        String url = CommonUtil.appendParam(queryCommentsUrl, paramInfo);
        // The first argument is the literal %s, so the user-token slot stays a placeholder for
        // CommonUtil.formatWithConfig. Example: postId 12, postType 2 and 20 items held give
        // postId=12&postType=2&start=20&pageSize=20.
        url = String.format(url, "%s", this.postId, this.postType, this.userId, startIndex, 20, this.rootCommentId);
        url = CommonUtil.formatWithConfig(url);
        if (StringUtil.isNullOrEmpty(url)) {
            if (this.messageList == null || this.messageList.size() <= 0) {
                this.loadService.showCallback(ErrorCallback.class);
            }

            return;
        }

        // With a root comment id present, every '#' in the whole URL is replaced by its UTF-8
        // URL-encoded form.
        if (!StringUtil.isNullOrEmpty(this.rootCommentId)) {
            String encodeUrl = null;
            try {
                encodeUrl = URLEncoder.encode("#", "utf-8");
            } catch (UnsupportedEncodingException e) {
            }

            if (encodeUrl != null) {
                url = url.replaceAll("#", encodeUrl);
            }
        }

        // Each request method here first cancels all in-flight requests tagged TAG, so starting a
        // send, delete or like drops a pending page load tagged TAG, and the reverse.
        RetrofitClient.getInstance().cancel(TAG);
        HttpRequest request = new HttpRequest.Builder()
                .tag(TAG)
                .url(url)
                .build();
        request.get(String.class, new Listener() {
            @Override
            public void onSuccess(Object data) {
                String jsonString = (String) data;
                super.onSuccess(jsonString);

                if (handler != null) {
                    // The Message is taken from the wrapped handler's pool and sent through
                    // SafeHandler, which is the same path that handlerCallback receives.
                    Message message = handler.handler.obtainMessage();
                    message.what = 1;
                    message.obj = jsonString;
                    handler.sendMessage(message);
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);

                if (handler != null) {
                    Message message = handler.handler.obtainMessage();
                    message.what = 6;
                    handler.sendMessage(message);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Dispatches the three listeners set in initListener: back, record and send.
        int switchId = view.getId();
        switch (switchId) {
            case R.id.iv_back:
                this.onBackPressed();
                break;
            case R.id.iv_record:
                // Voice input requires the network-and-login check to pass; otherwise only a hint
                // toast is shown.
                if (!CommonUtil.checkNetworkAndLogin(this.context, this)) {
                    this.toast.show(R.string.login_to_message);
                    return;
                }

                // The record button toggles the popup: a second tap closes it.
                if (this.popupWindow.isShowing()) {
                    this.popupWindow.hide();
                    return;
                }

                // The keyboard is closed first so only one of keyboard and popup is open;
                // hideSoftInput also stores any typed text as the plain draft.
                this.hideSoftInput();
                this.popupWindow.show();
                break;
            case R.id.tv_send_message:
                if (!NetworkUtils.isNetworkAvailable(this.context)) {
                    this.toast.show(R.string.network_invalid);
                    return;
                }

                if (!CommonUtil.checkNetworkAndLogin(this.context, this)) {
                    this.toast.show(R.string.login_to_message);
                    return;
                }

                String content = this.inputEditText.getText().toString();
                // Text made only of whitespace is rejected, but non-blank text is sent untrimmed.
                if (TextUtils.isEmpty(content.trim())) {
                    this.toast.show(R.string.message_not_null);
                    return;
                }

                // Without a comment target this is a plain text comment; sendComment's result
                // arrives as message 2 and is inserted at the top.
                if (this.commentConfig == null) {
                    MessageDatas addCommentData = new MessageDatas();
                    addCommentData.setContent(content);
                    addCommentData.setContentType(0); // 文本评论
                    this.sendComment(addCommentData);
                } else {
                    // With a target, the typed text goes into the config and the request fields
                    // come from it. Both the public and the reply responses arrive as message 3.
                    this.commentConfig.content = content;
                    final CommentConfig config = this.commentConfig;
                    if (config != null) {
                        IndexDB indexDB = new IndexDB(this);
                        String addCommentsUrl = indexDB.getValue("addCommentsUrl");
                        if (!StringUtil.isNullOrEmpty(addCommentsUrl)) {
                            String paramInfo = "usertoken=%1$s&type=AndroidMobile";
                            String url = CommonUtil.appendParam(addCommentsUrl, paramInfo);
                            url = CommonUtil.formatWithConfig(url);

                            RetrofitClient.getInstance().cancel(TAG);
                            // Public mode posts the root comment id only. Reply mode also sends
                            // the comment_id of the comment being answered.
                            if (config.commentType == "public") {
                                HttpRequest request = new HttpRequest.Builder()
                                        .url(url)
                                        .tag(TAG)
                                        .param("comment_userid", userId)
                                        .param("comment_username", nickname)
                                        .param("postId", String.valueOf(postId))
                                        .param("postType", String.valueOf(postType))
                                        .param("content", config.content)
                                        .param("contentType", String.valueOf(config.contentType))
                                        .param("root_comment_id", config.root_comment_id)
                                        .build();

                                request.postForm(String.class, new Listener() {
                                    @Override
                                    public void onSuccess(Object data) {
                                        String jsonString = (String) data;
                                        toast.show(R.string.send_success);

                                        if (handler != null) {
                                            Message message = handler.handler.obtainMessage();
                                            message.what = 3;
                                            message.obj = jsonString;
                                            handler.sendMessage(message);
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        toast.show(R.string.send_failed);
                                    }
                                });

                            } else if (config.commentType == "reply") {
                                // This reply request carries no tag, so later cancel(TAG) calls do
                                // not stop it.
                                HttpRequest request = new HttpRequest.Builder()
                                        .url(url)
                                        .param("comment_userid", userId)
                                        .param("comment_username", nickname)
                                        .param("postId", String.valueOf(postId))
                                        .param("postType", String.valueOf(postType))
                                        .param("content", config.content)
                                        .param("contentType", String.valueOf(config.contentType))
                                        .param("root_comment_id", config.root_comment_id)
                                        .param("comment_id", config.comment_id)
                                        .build();

                                request.postForm(String.class, new Listener() {
                                    @Override
                                    public void onSuccess(Object data) {
                                        String jsonString = (String) data;
                                        super.onSuccess(jsonString);

                                        toast.show(R.string.send_success);
                                        if (handler != null) {
                                            Message message = handler.handler.obtainMessage();
                                            message.what = 3;
                                            message.obj = jsonString;
                                            handler.sendMessage(message);
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        toast.show(R.string.send_failed);

                                        super.onError(e);
                                    }
                                });
                            }
                        }
                    }
                }

                // Drafts and text are cleared as soon as the request is issued, not on success, so
                // a failed send does not bring the text back. Clearing the text before
                // hideSoftInput means the draft it saves is empty.
                this.normalDraft = "";
                this.publicDraft = "";
                this.replyDraft = "";
                this.inputEditText.setText("");
                this.hideSoftInput();
                break;
        }

    }

    /**
     * Posts a new top-level comment. Text (contentType 0) goes as a form post whose answer becomes
     * message 2. Voice (contentType 1) goes as a multipart upload on MultipartPostThread, which is
     * given the handler. Any other content type sends nothing.
     */
    private void sendComment(MessageDatas addCommentData) {
        IndexDB indexDB = new IndexDB(this);
        String addCommentsUrl = indexDB.getValue("addCommentsUrl");
        // The add URL is saved by applyCommentList from a list response; until then the send
        // returns without any message.
        if (StringUtil.isNullOrEmpty(addCommentsUrl))
            return;

        String paramInfo = "usertoken=%1$s&type=AndroidMobile";
        String url = CommonUtil.appendParam(addCommentsUrl, paramInfo);
        url = CommonUtil.formatWithConfig(url);

        RetrofitClient.getInstance().cancel(TAG);
        if (addCommentData.getContentType() == 0) {
            HttpRequest request = new HttpRequest.Builder()
                    .url(url)
                    .tag(TAG)
                    .param("comment_userid", this.userId)
                    .param("comment_username", nickname)
                    .param("postId", String.valueOf(postId))
                    .param("postType", String.valueOf(postType))
                    .param("content", addCommentData.getContent())
                    .param("contentType", String.valueOf(addCommentData.getContentType()))
                    .build();

            request.postForm(String.class, new Listener() {
                @Override
                public void onSuccess(Object data) {
                    String jsonString = (String) data;
                    if (handler != null) {
                        Message message = handler.handler.obtainMessage();
                        message.what = 2;
                        message.obj = jsonString;
                        handler.sendMessage(message);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    toast.show(R.string.send_failed);
                }
            });
        } else if (addCommentData.getContentType() == 1) {
            // A voice comment without a file fails at once with a toast.
            if (addCommentData.getVoice() == null) {
                this.toast.show(R.string.send_failed);
                return;
            }

            Map<String, Object> params = new HashMap<>();
            params.put("comment_userid", this.userId);
            params.put("comment_username", nickname);
            params.put("postId", String.valueOf(postId));
            params.put("postType", String.valueOf(postType));
            params.put("contentType", String.valueOf(addCommentData.getContentType()));
            params.put("voiceTime", addCommentData.getVoiceTime());
            params.put("voice", addCommentData.getVoice());

            // The upload runs on its own thread and receives the handler, not a Listener.
            MultipartPostThread postThread = new MultipartPostThread(this.handler, params, url);
            postThread.start();
        }
    }

    @Override
    public final void onMessageSelected(MessageDatas data) {
        IndexDB indexDB = new IndexDB(this);
        String deleteCommentsUrl = indexDB.getValue("deleteCommentsUrl");
        if (TextUtils.isEmpty(deleteCommentsUrl)) {
            return;
        }

        String url = CommonUtil.appendParam(deleteCommentsUrl, "usertoken=%1$s");
        url = CommonUtil.formatWithConfig(url);

        RetrofitClient.getInstance().cancel(TAG);
        HttpRequest request = new HttpRequest.Builder()
                .url(url)
                .tag(TAG)
                .param("root_comment_id", data.getRootCommentId())
                .build();
        request.postForm(String.class, new Listener() {
            @Override
            public void onError(Throwable e) {
                toast.show(R.string.delete_failed);
            }

            @Override
            public void onSuccess(Object result) {
                // List.remove(Object) removes the first element equal to data; if none matches,
                // the list is unchanged but the count is still lowered.
                messageList.remove(data);
                refreshAdapter();
                toast.show(R.string.delete_success);

                hasChanged = true;
                updateCommentCount(false);

                // Broadcast delete message event.
                sendCommentChangedBroadcast(data.getRootCommentId());
            }
        });
    }


    @Override
    public final void onCommentSelected(final MessageDatas message, final CommentDatas comment) {
        IndexDB indexDB = new IndexDB(this);
        String deleteCommentsUrl = indexDB.getValue("deleteCommentsUrl");
        if (TextUtils.isEmpty(deleteCommentsUrl)) {
            return;
        }

        String url = CommonUtil.appendParam(deleteCommentsUrl, "usertoken=%1$s");
        url = CommonUtil.formatWithConfig(url);

        RetrofitClient.getInstance().cancel(TAG);
        HttpRequest request = new HttpRequest.Builder()
                .url(url)
                .tag(TAG)
                .param("root_comment_id", message.getRootCommentId())
                .param("comment_id", comment.getCommentId())
                .build();
        request.postForm(String.class, new Listener() {
            @Override
            public void onError(Throwable e) {
                toast.show(R.string.delete_failed);
            }

            @Override
            public void onSuccess(Object result) {
                // The reply is removed from its parent's reply list, and refreshAdapter redraws
                // the whole list.
                message.getCommentReplies().remove(comment);
                refreshAdapter();
                toast.show(R.string.delete_success);

                hasChanged = true;

                // Braodcast delete reply event.
                broadcastReplyChanged(comment);
            }
        });
    }

    @Override
    public final void onMessageRemoved(final MessageDatas message) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            this.toast.show(R.string.network_invalid);
            return;
        }

        IndexDB indexDB = new IndexDB(this);
        String likeCommentsUrl = indexDB.getValue("likeCommentsUrl");
        if (StringUtil.isNullOrEmpty(likeCommentsUrl)) {
            return;
        }

        String url = CommonUtil.appendParam(likeCommentsUrl, "usertoken=%1$s");
        url = CommonUtil.formatWithConfig(url);

        RetrofitClient.getInstance().cancel(TAG);
        HttpRequest request = new HttpRequest.Builder()
                .url(url)
                .param("root_comment_id", message.getRootCommentId())
                .param("userid", this.userId)
                .param("type", message.getToggleLike() == 0 ? "1" : "0")
                .build();
        request.postForm(LikeMessageInfo.class, new Listener() {
            @Override
            public void onSuccess(Object data) {
                LikeMessageInfo likeData = (LikeMessageInfo) data;
                super.onSuccess(data);
                if (handler != null) {
                    Message msgData = handler.handler.obtainMessage();
                    msgData.what = 4;
                    msgData.obj = likeData;
                    handler.sendMessage(msgData);
                }

                // broadcastLikeChanged further limits the broadcast to comments written by the
                // current user.
                if (message.getToggleLike() == 1) {
                    // When cancel like, broadcast...
                    broadcastLikeChanged(message);
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                toast.show(R.string.like_failed);
            }
        });
    }

    @Override
    public final void onCommentConfig(CommentConfig config) {
        this.commentConfig = config;

        // The layout manager's children start at the first visible item. Example: first visible 5
        // and messagePosition 7 give child 2. If the item is off screen, the view is null and
        // itemHeight keeps its previous value.
        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        View selectedView = this.layoutManager.getChildAt(config.messagePosition - firstPosition);
        if (selectedView != null) {
            itemHeight = selectedView.getHeight();
        }

        if (config.commentType == "reply") { // 回复评论

            CommentListView listView = selectedView == null ? null : (CommentListView) selectedView.findViewById(R.id.comment_list_view);
            if (listView != null) {
                View commentView = listView.getChildAt(config.commentPosition);

                if (commentView != null) {
                    // 找出外层布局至评论外层布局的高度差
                    replyOffset = 0;
                    View parentView = null;
                    do {
                        int subViewTop = commentView.getBottom();

                        parentView = (View) commentView.getParent();
                        if (parentView != null) {
                            replyOffset += parentView.getHeight() - subViewTop;
                        }

                        commentView = parentView;
                    } while (parentView != null && parentView != selectedView);
                }
            }

        } else if (config.commentType == "public") { // 评论

            CommentListView listView = selectedView == null ? null : (CommentListView) selectedView.findViewById(R.id.comment_list_view);
            if (listView != null) {
                // publicOffset is the reply list's height, or 0 when the comment has no replies,
                // plus 37 dp. Example: a 300 px list at density 3 gives 300 + 111 = 411.
                publicOffset = listView.getHeight();
                if (this.messageList.get(config.messagePosition) != null) {
                    List<CommentDatas> replyDatas = this.messageList.get(config.messagePosition).getCommentReplies();
                    if (replyDatas == null || replyDatas.size() <= 0) {
                        publicOffset = 0;
                    }
                }

                publicOffset += DensityUtils.dp2px(this, 37f);
            } else {
                publicOffset = 0;
            }
        }

        // showSoftInput prepares the bar; the scroll itself happens in the layout listener once
        // the keyboard height changes.
        this.showSoftInput();
    }

    /**
     * Puts the bar into the mode given by config and restores that mode's draft only if it is
     * non-empty, so an empty draft leaves the current text alone.
     */
    private void setupCommentInput(CommentConfig config) {
        this.inputEditText.requestFocus();
        this.inputEditText.setCursorVisible(true);

        if (config != null) {

            if (config.commentType == "reply") {
                // The reply hint is the localized reply word followed by the target user's
                // nickname and a colon.
                this.inputEditText.setHint(this.getString(R.string.replay) + config.replyWho.getNickname() + ":");
                if (!TextUtils.isEmpty(this.replyDraft)) {
                    this.inputEditText.setText(this.replyDraft);
                    this.inputEditText.setSelection(this.replyDraft.length());
                }
            } else if (config.commentType == "public") {
                this.inputEditText.setHint(R.string.comment);
                if (!TextUtils.isEmpty(this.publicDraft)) {
                    this.inputEditText.setText(this.publicDraft);
                    this.inputEditText.setSelection(this.publicDraft.length());
                }
            }

            // Voice recording is offered only in plain mode, matching sendComment, which is the
            // only path that uploads voice.
            this.recordButton.setVisibility(View.GONE);
        } else {

            this.inputEditText.setHint(R.string.message_input_hint);
            if (!TextUtils.isEmpty(this.normalDraft)) {
                this.inputEditText.setText(this.normalDraft);
                this.inputEditText.setSelection(this.normalDraft.length());
            }

            this.recordButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onRecordStatus(int status) {
        switch (status) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                if (this.popupWindow.isShowing()) {
                    this.popupWindow.hide();
                }

                this.toast.show(R.string.sending);
                break;
            case 3:
                this.toast.cancel();
                break;
            case 4:
                if (this.toast != null) {
                    this.toast.show(R.string.record_too_short);
                }
                break;
            case 5:
                if (this.toast != null) {
                    this.toast.show(R.string.record_too_long);
                }
                break;
        }
    }

    @Override
    public final void onCancelHint() {
        if (this.toast != null) {
            this.toast.show(R.string.record_cancel);
        }
    }

    @Override
    public final void onInputSwitched() {
        showSoftInput();
    }

    @Override
    public final void onRecordFinished(File mFile, long records) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            return;
        }

        if (mFile == null || !mFile.exists()) {
            return;
        }

        MessageDatas message = new MessageDatas();
        message.setContentType(1); // 音频评论
        // The recorded length is sent as text in the voiceTime field.
        message.setVoiceTime(String.valueOf(records));
        message.setVoice(mFile);
        this.sendComment(message);
    }

    /**
     * The bar is set up before the keyboard opens, so the hint and draft are already in place; the
     * layout listener applies them again once the height change is seen.
     */
    final void showSoftInput() {
        setupCommentInput(this.commentConfig);

        inputMethodManager.showSoftInput(inputEditText, 0);
    }

    /**
     * Closes the keyboard and leaves reply or public mode. The current text is saved as the draft
     * of the mode being left, then the bar returns to the plain hint with the record button shown.
     */
    final void hideSoftInput() {
        if (inputMethodManager != null && inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
        }

        if (this.commentConfig != null) {
            if (this.commentConfig.commentType == "reply") {
                this.replyDraft = this.inputEditText.getText().toString();
            } else if (this.commentConfig.commentType == "public") {
                this.publicDraft = this.inputEditText.getText().toString();
            }
        } else {
            this.normalDraft = this.inputEditText.getText().toString();
        }

        // With the target cleared, the next keyboard open is plain mode unless the adapter calls
        // onCommentConfig again.
        this.commentConfig = null;
        this.inputEditText.setText("");

        this.inputEditText.setHint(R.string.message_input_hint);
        this.inputEditText.setCursorVisible(false);
        this.recordButton.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the handler's thread for each numbered event: 0 first load, 1 page loaded, 2 new
     * comment added, 3 public comment or reply result, 4 like result, 5 paging complete, 6 page
     * load failed.
     */
    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message list) {
            // After onDestroy the field is null, so messages still queued or arriving late are
            // ignored.
            if (handler == null) {
                return true;
            }

            switch (list.what) {
                case 0:
                    // 第一次加载
                    loadComments();
                    break;
                case 1:
                    // 展示评论列表
                    setInputEnabled(true);
                    // Ends the refresh layout's load-more state before the page is applied.
                    refreshLayout.loadMoreFinish(0);
                    String commentJson = (String) list.obj;
                    // The adapter is refreshed only if new items were appended.
                    if (applyCommentList(commentJson)) {
                        refreshAdapter();
                    }

                    // Shows the list, or the empty page when nothing was loaded, and handles any
                    // automatic input open requested in the intent.
                    showLoadState(false);
                    break;
                case 2:
                    // 点击输入框右侧的发送按钮
                    String cmtJson = (String) list.obj;
                    // The new comment is inserted at index 0, so the list scrolls to the top and
                    // the count rises by one.
                    if (applyAddCommentResult(cmtJson)) {
                        refreshAdapter();
                        layoutManager.scrollToPosition(0);
                        toast.show(R.string.send_success);

                        hasChanged = true;
                        updateCommentCount(true);
                    }

                    showLoadState(false);
                    break;
                case 3:
                    // 编辑评论结果
                    String editCommentJson = (String) list.obj;
                    // The item at the adapter's clicked position is replaced by the version the
                    // server returned.
                    if (applyEditCommentResult(editCommentJson)) {
                        refreshAdapter();
                        hasChanged = true;
                    }
                    break;
                case 4:
                    // 用户喜欢(取消喜欢)
                    LikeMessageInfo likeMessageInfo = (LikeMessageInfo) list.obj;
                    // Like state and likes list are flipped locally for the clicked item.
                    if (applyLikeResult(likeMessageInfo)) {
                        refreshAdapter();
                        hasChanged = true;
                    }
                    break;
                case 5:
                    // Posted by onLoadMore when every comment is already loaded, so the load-more
                    // indicator is closed.
                    if (refreshLayout != null)
                        refreshLayout.loadMoreFinish(6);
                    break;
                case 6:
                    // On failure input is still enabled, and the error page appears only when no
                    // comments are shown.
                    setInputEnabled(true);
                    showLoadState(true);
                    break;
                default:
                    break;
            }

            return false;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.inputMethodManager != null) {
            this.inputMethodManager = null;
        }

        if (this.popupWindow != null) {
            this.popupWindow = null;
        }

        if (this.handler != null) {
            this.handler.removeAllCallbacks();
            this.handler = null;
        }

        if (this.adapter != null) {
            this.adapter.release();
            this.adapter = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {

            if (this.popupWindow != null && this.popupWindow.isShowing()) {
                this.popupWindow.hide();
                return true;
            }

            if (this.inputMethodManager != null) {
                this.inputMethodManager.hideSoftInputFromWindow(this.inputEditText.getWindowToken(), 0);
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            if (this.popupWindow != null && this.popupWindow.isShowing()) {
                this.popupWindow.hide();
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Appends one page of comments to messageList and returns true only when at least one item was
     * added. It also stores the action URLs and sets the title count from the response.
     */
    private boolean applyCommentList(String jsonString) {
        if (StringUtil.isNullOrEmpty(jsonString)) {
            return false;
        }

        MessageInfo messageInfo = JsonParser.parseMessageInfo(jsonString);
        if (messageInfo == null || messageInfo.getCode() != 1) {
            return false;
        }

        if (messageInfo.getResultObj() == null) {
            return false;
        }

        // The add, delete and like endpoints come with the list response. The actions read them
        // back from IndexDB, so each one returns early until some list response has saved its URL.
        RequestUrlMap urlMap = messageInfo.getRequestUrlMap();
        if (urlMap != null) {
            IndexDB indexDB = new IndexDB(this);
            indexDB.save("addCommentsUrl", urlMap.getAddCommentsUrl());
            indexDB.save("deleteCommentsUrl", urlMap.getDeleteCommentsUrl());
            indexDB.save("likeCommentsUrl", urlMap.getLikeCommentsUrl());
        }

        // The total is read only while the count is 0 or less, so later pages do not override
        // counts adjusted locally.
        if (this.commentCount <= 0) {
            this.commentCount = messageInfo.getResultObj().getTotalCount();

            String value = getResources().getString(R.string.all_comment);
            if (value != null) {
                // Example: a total of 1200 shows "(999+)", and 57 shows "(57)".
                if (this.commentCount > 999) {
                    this.titleView.setText(value + "(999+)");
                } else {
                    this.titleView.setText(value + "(" + this.commentCount + ")");
                }
            }
        }

        List<MessageDatas> dataList = messageInfo.getResultObj().getDatas();
        // An empty page returns false even though the URLs and count were already stored above.
        if (dataList == null || dataList.size() <= 0) {
            return false;
        }

        if (this.messageList == null) {
            this.messageList = new ArrayList<>();
        }

        this.messageList.addAll(dataList);
        return true;
    }

    /**
     * When the adapter is null, a new one is created without data; otherwise the current list is
     * handed to the existing adapter.
     */
    private void refreshAdapter() {
        if (this.adapter == null) {
            this.adapter = new MessageAdapter(context);
            this.recyclerView.setAdapter(this.adapter);
        } else {
            this.adapter.setDatas(this.messageList);
        }
    }

    /**
     * Parses the add-comment answer and inserts the new comment at the top. On any failure it
     * shows the server's message if there is one, and send_failed otherwise.
     */
    private boolean applyAddCommentResult(String result) {
        if (StringUtil.isNullOrEmpty(result)) {
            this.toast.show(R.string.send_failed);
            return false;
        }

        AddCommentData commentData = JsonParser.parseAddCommentData(result);
        if (commentData == null) {
            this.toast.show(R.string.send_failed);
            return false;
        }

        if (commentData.getCode() != 1 || commentData.getResultObj() == null) {
            if (StringUtil.isNullOrEmpty(commentData.getResultMessage())) {
                this.toast.show(R.string.send_failed);
            } else {
                this.toast.show(commentData.getResultMessage());
            }
            return false;
        }

        MessageDatas msgData = commentData.getResultObj();
        if (msgData == null) {
            this.toast.show(R.string.send_failed);
            return false;
        }

        if (this.messageList == null) {
            this.messageList = new ArrayList<>();
        }

        // Index 0 matches the scroll to position 0 done by message 2.
        this.messageList.add(0, msgData);
        return true;
    }

    /**
     * Moves the count by one and rewrites the title with the same 999+ cap as applyCommentList.
     */
    private void updateCommentCount(boolean isAdd) {
        if (isAdd) {
            this.commentCount++;
        } else {
            this.commentCount--;
        }

        String value = this.getString(R.string.all_comment);
        if (this.commentCount > 999) {
            this.titleView.setText(value + "(999+)");
        } else {
            this.titleView.setText(value + "(" + this.commentCount + ")");
        }
    }

    /**
     * Same parsing and error toasts as applyAddCommentResult, but the returned comment replaces an
     * existing item instead of being added.
     */
    private boolean applyEditCommentResult(String result) {
        if (StringUtil.isNullOrEmpty(result)) {
            this.toast.show(R.string.send_failed);
            return false;
        }

        AddCommentData commentData = JsonParser.parseAddCommentData(result);
        if (commentData == null) {
            this.toast.show(R.string.send_failed);
            return false;
        }

        if (commentData.getCode() != 1 || commentData.getResultObj() == null) {
            if (StringUtil.isNullOrEmpty(commentData.getResultMessage())) {
                this.toast.show(R.string.send_failed);
            } else {
                this.toast.show(commentData.getResultMessage());
            }
            return false;
        }

        MessageDatas msgData = commentData.getResultObj();
        if (msgData == null) {
            this.toast.show(R.string.send_failed);
            return false;
        }

        if (this.messageList == null) {
            this.messageList = new ArrayList<>();
        }

        // The item to replace is found by the adapter's clicked position. indexOf returns the
        // first equal element, so an equal earlier item would be replaced instead.
        int clickedPos = this.adapter.clickedPosition;
        MessageDatas oldMsg = this.messageList.get(clickedPos);
        int oldPos = this.messageList.indexOf(oldMsg);
        this.messageList.set(oldPos, msgData);
        return true;
    }

    /**
     * Flips the like flag of the item at the adapter's clicked position, and adds or removes the
     * current user id in its likes list.
     */
    private boolean applyLikeResult(LikeMessageInfo likeMessageInfo) {
        if (likeMessageInfo == null || likeMessageInfo.getCode() != 1) {
            return false;
        }

        MessageDatas data = this.messageList.get(adapter.clickedPosition);
        if (data == null)
            return false;

        // A null likes list is replaced by a new one, which setLikes then stores on the item.
        List<String> likes = data.getLikes();
        if (likes == null) {
            likes = new ArrayList<>();
        }

        // Example: toggleLike 0 with likes [a] becomes 1 with [a, userId]; toggling again removes
        // one occurrence of userId.
        if (data.getToggleLike() == 0) {
            data.setToggleLike(1);
            likes.add(this.userId);
        } else {
            data.setToggleLike(0);
            likes.remove(this.userId);
        }
        data.setLikes(likes);

        return true;
    }

    @Override
    public final void onRefresh() {
    }

    /**
     * Paging stops when there is no list yet or the list already holds commentCount items; message
     * 5 then closes the indicator after 1 s. Example: 40 held with a count of 40 stops.
     */
    @Override
    public final void onLoadMore() {
        if (this.messageList == null || this.messageList.size() >= this.commentCount) {
            if (this.handler != null) {
                handler.sendEmptyMessageDelayed(5, 1000);
            }

            return;
        }

        this.loadComments();
    }

    /**
     * Returns the pixel offset from the list top at which the tapped item is placed, so the item
     * (or, via the extra offset, the tapped reply) ends just above the input bar and keyboard.
     */
    private int computeScrollOffset(CommentConfig config) {
        if (config == null) {
            return 0;
        }

        int scrollViewTop = this.findViewById(R.id.rl_message_layout).getTop() + this.recyclerView.getTop() + this.recyclerView.getPaddingTop();
        // Example: root 1920 - keyboard 780 - bar 120 - list top 150 - item 400 = 470. Above
        // KitKat, adding a status bar of 60 gives 530, and then the public or reply offset is
        // added.
        int toScroll = rootHeight - lastKeyboardHeight - inputLayoutHeight - scrollViewTop - itemHeight;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            toScroll += StatusBarUtil.getStatusBarHeight(context);
        }

        if ("public".equals(config.commentType)) {
            toScroll += publicOffset;
        } else if ("reply".equals(config.commentType)) {
            toScroll += replyOffset;
        }

        return toScroll;
    }

    /**
     * Refreshes the page state and tells other screens in the app that a top-level comment with
     * this root id was deleted.
     */
    private void sendCommentChangedBroadcast(String rootCommentId) {
        this.showLoadState(false);
        Intent intent = new Intent();
        intent.setAction("commentChanged");
        intent.putExtra(("rootCommentId"), rootCommentId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // 发送回复评论变化广播
    private void broadcastReplyChanged(CommentDatas replyData) {
        User replyUser = replyData.getWhoReply();
        if (replyUser == null || replyUser.getUserId() == null)
            return;

        if (!replyUser.getUserId().equals(AppConfig.getInstance().customerInfo.getUserid()))
            return;

        Intent intent = new Intent();
        intent.setAction("commentChanged");
        intent.putExtra("commentId", replyData.getCommentId());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // 发送喜欢评论变化广播
    private void broadcastLikeChanged(MessageDatas message) {
        User replyUser = message.getUser();
        if (replyUser == null || replyUser.getUserId() == null)
            return;

        if (!replyUser.getUserId().equals(AppConfig.getInstance().customerInfo.getUserid()))
            return;

        Intent intent = new Intent();
        intent.setAction("commentChanged");
        intent.putExtra("disLikeRootCommentId", message.getRootCommentId());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
