/*
 * Binds a list of messages to RecyclerView rows, choosing a text row, an audio row or a footer row
 * from each item's content type. Message rows show the author, a tag icon, the date part of the
 * creation time, the content, a like count and an optional reply list. Likes, comments, reply taps
 * and deletes are forwarded to a MessageActionCallback after the row is recorded in
 * clickedPosition. Audio rows share one AudioPlayer and one AnimationDrawable; clicks toggle
 * playback and the player's completion callback resets it. The footer asks the callback to
 * refresh, and release() frees the player and drops the callback.
 */
package com.mimelor.xiaoyustory.message.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.common.commontool.util.StringUtil;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.message.AudioPlayer;
import com.mimelor.xiaoyustory.message.MessageActionCallback;
import com.mimelor.xiaoyustory.message.data.CommentConfig;
import com.mimelor.xiaoyustory.message.data.CommentDatas;
import com.mimelor.xiaoyustory.message.data.MessageDatas;
import com.mimelor.xiaoyustory.message.data.User;
import com.mimelor.xiaoyustory.message.holder.MoreMessageViewHolder;
import com.mimelor.xiaoyustory.message.holder.message.AudioMessageViewHolder;
import com.mimelor.xiaoyustory.message.holder.message.MessageViewHolder;
import com.mimelor.xiaoyustory.message.holder.message.TextMessageViewHolder;
import com.mimelor.xiaoyustory.message.widget.AudioPlaybackView;
import com.mimelor.xiaoyustory.message.widget.CommentDialog;
import com.mimelor.xiaoyustory.message.widget.CommentListView;
import com.mimelor.xiaoyustory.util.UserNameUtil;
import com.facebook.fresco.helper.Phoenix;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Starts empty, so getItemCount returns 0 before setDatas is called.
     */
    protected List<MessageDatas> datas = new ArrayList<>();

    public AudioPlayer audioPlayer = null;
    public AnimationDrawable playingDrawable = null;
    public MessageActionCallback listener = null;
    Context context = null;
    /**
     * Layout position of the row that last received a like, comment, reply tap, delete or audio
     * click.
     */
    public int clickedPosition = 0;
    /**
     * Position of the row whose audio is playing, or -1 when none.
     */
    int playingPosition = -1;
    /**
     * Controls whether the current user's own messages and replies offer deletion; the byte
     * constructor turns it off.
     */
    private boolean canDelete = true;
    private String unknownUserName = null;

    /**
     * This constructor leaves unknownUserName null, and that null is what getDisplayName receives
     * for every row.
     */
    public MessageAdapter(Context mContext) {
        context = mContext;
        audioPlayer = AudioPlayer.getInstance(context);
    }

    /**
     * The type argument is not read; choosing this constructor disables deletion and loads the
     * unknown-user string.
     */
    public MessageAdapter(Context mContext, byte type) {
        context = mContext;
        audioPlayer = AudioPlayer.getInstance(context);
        canDelete = false;
        unknownUserName = context.getResources().getString(R.string.unknown_user);
    }

    /**
     * Keeps the given list itself rather than a copy and redraws every row, so later changes to
     * that list need another notify call.
     */
    public final void setDatas(List<MessageDatas> datas) {
        this.datas = datas;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (datas.get(position).getContentType() == 0) {
            return 0;
        } else {
            if(datas.get(position).getContentType() == 1) {
                return 1;
            }else {
                if(datas.get(position).getContentType() == 10) {
                    return 10;
                }
                return 0;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // The footer uses its own layout, inflated from the parent's context, while message rows
        // use message_item inflated from the adapter's context; unknown types fall back to a text
        // holder.
        if(10 == viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_viewholder_layout, parent, false);
            viewHolder = new MoreMessageViewHolder(view);
        }else {
            View view = LayoutInflater.from(context).inflate(R.layout.message_item, parent, false);
            if(viewType == 0) {
                viewHolder = new TextMessageViewHolder(view);
            }else if(1 == viewType) {
                viewHolder = new AudioMessageViewHolder(view);
            }else {
                viewHolder = new TextMessageViewHolder(view);
            }
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The footer holder is not a MessageViewHolder, so it is handled and returned before the
        // cast below.
        if(10 == getItemViewType(position)) {
            MoreMessageViewHolder viewHolder = (MoreMessageViewHolder) holder;
            viewHolder.moreTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.onRefresh();
                    }
                }
            });
            return;
        }
        final MessageViewHolder viewHolder = (MessageViewHolder) holder;
        final MessageDatas messageDatas = datas.get(position);
        final String rootCommentId = messageDatas.getRootCommentId();
        final User user = messageDatas.getUser();
        // With no user, the avatar and name are not set here and keep whatever the recycled view
        // last showed.
        if(user != null) {
            String avatar = user.getAvatar();
            if (StringUtil.isNullOrEmpty(avatar)) {
                viewHolder.headIcon.setImageResource(R.mipmap.login_user);
            } else {
                        Phoenix.with(viewHolder.headIcon).load(avatar);
            }
            String displayName = UserNameUtil.getDisplayName(messageDatas.getUser(), unknownUserName);
            viewHolder.userName.setText(displayName);
        }
        // Tag 2 shows the boutique icon and tag 1 the top icon; other tags hide it with INVISIBLE,
        // which keeps its space in the layout.
        if(messageDatas.getTag() == 2) {
            viewHolder.boutiqueIcon.setVisibility(View.VISIBLE);
            viewHolder.boutiqueIcon.setImageResource(R.mipmap.album_boutique_icon);
        }else {
            if(messageDatas.getTag() == 1) {
                viewHolder.boutiqueIcon.setVisibility(View.VISIBLE);
                viewHolder.boutiqueIcon.setImageResource(R.mipmap.album_top_icon);
            }else {
                viewHolder.boutiqueIcon.setVisibility(View.INVISIBLE);
            }
        }
        String createTime = messageDatas.getCreateTime();
        // Only the part before the first space is shown, so a value like "A B" displays "A" and a
        // value with no space is shown whole; getCreateTime must not return null.
        String[] split = createTime.split(" ");
        if(split.length < 2) {
            viewHolder.dateText.setText(messageDatas.getCreateTime());
        }else {
            viewHolder.dateText.setText(split[0]);
        }
        final int type = messageDatas.getContentType();
        switch (type) {
            case 0:
                if (viewHolder instanceof TextMessageViewHolder) {
                    TextMessageViewHolder textMessageViewHolder = (TextMessageViewHolder) viewHolder;
                    // Text messages are trimmed before display; the default branch below shows
                    // content untrimmed.
                    String trim = messageDatas.getContent().trim();
                    textMessageViewHolder.textView.setText(trim);
                }
                break;
            case 1:
                if (viewHolder instanceof AudioMessageViewHolder) {
                    final AudioMessageViewHolder audioMessageViewHolder = (AudioMessageViewHolder) viewHolder;
                    // voiceTime is a string and must parse as a decimal integer, such as "15"
                    // giving 15, or parseInt throws NumberFormatException.
                    audioMessageViewHolder.audioView.setDuration(Integer.parseInt(messageDatas.getVoiceTime()));
                    audioMessageViewHolder.audioView.setUrl(messageDatas.getContent());
                    // Non-playing rows get the idle animation background. The playing row, if
                    // audio is still running, moves the shared drawable onto this view's horn and
                    // restarts it.
                    if (playingPosition != position) {
                        audioMessageViewHolder.audioView.hornImage.setBackground(context.getResources().getDrawable(R.drawable.record_play_animation));
                    } else {
                        if (playingDrawable != null && audioPlayer != null && audioPlayer.playing) {
                            playingDrawable = (AnimationDrawable) audioMessageViewHolder.audioView.hornImage.getBackground();
                            playingDrawable.start();
                        }
                    }

                    audioMessageViewHolder.audioView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Any earlier animation is halted and rewound to its first frame
                            // before this click is handled.
                            if(playingDrawable != null) {
                                playingDrawable.stop();
                                playingDrawable.selectDrawable(0);
                            }
                            if(audioPlayer == null) {
                                audioPlayer = AudioPlayer.getInstance(context);
                            }
                            // A second click on the playing row only stops playback; the check
                            // compares against the position captured at bind time.
                            if(audioPlayer.playing && playingPosition == position) {
                                audioPlayer.stop();
                                return;
                            }
                            // The holder's current layout position picks the clip, so the URL
                            // comes from the row's present index in datas.
                            clickedPosition = audioMessageViewHolder.getLayoutPosition();
                            playingPosition = clickedPosition;
                            ImageView hornImage = ((AudioPlaybackView)v).hornImage;
                            audioPlayer.stop();
                            playingDrawable = (AnimationDrawable) hornImage.getBackground();
                            playingDrawable.start();
                            audioPlayer.play(datas.get(clickedPosition).getContent());
                            // Each click installs a new listener. Completion clears
                            // playingDrawable and playingPosition and rebinds every row so all
                            // horns return to idle, while a plain stop only rewinds the animation.
                            audioPlayer.listener = new AudioPlayer.PlaybackListener() {
                                @Override
                                public void onPlaybackStopped() {
                                    if(playingDrawable != null) {
                                        playingDrawable.stop();
                                        playingDrawable.selectDrawable(0);
                                    }
                                }

                                @Override
                                public void onPlaybackCompleted() {
                                    if(playingDrawable != null) {
                                        playingDrawable.stop();
                                        playingDrawable.selectDrawable(0);
                                        playingDrawable = null;
                                        playingPosition = -1;
                                        notifyDataSetChanged();
                                    }
                                }
                            };
                        }
                    });
                }
                break;
            default:
                if (viewHolder instanceof TextMessageViewHolder) {
                    TextMessageViewHolder textMessageViewHolder = (TextMessageViewHolder) viewHolder;
                    textMessageViewHolder.textView.setText(messageDatas.getContent());
                }
                break;
        }

        // 显示点赞
        List<?> likes = messageDatas.getLikes();
        // The like count is the size of the likes list; a null or empty list clears the text
        // instead of showing 0.
        if(likes != null && likes.size() > 0) {
            String likeText = String.valueOf(messageDatas.getLikes().size());
            viewHolder.likeText.setText(likeText);
        }else {
            String likeText = "";
            viewHolder.likeText.setText(likeText);
        }
        // toggleLike 0 selects message_good_icon; any other value selects book_icon_good.
        if (messageDatas.getToggleLike() == 0) {
            viewHolder.likeIcon.setImageResource(R.mipmap.message_good_icon);
        } else {
            viewHolder.likeIcon.setImageResource(R.mipmap.book_icon_good);
        }

        // The like icon records the row and hands the message to listener.onMessageRemoved.
        viewHolder.likeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedPosition = viewHolder.getLayoutPosition();
                if(listener != null) {
                    listener.onMessageRemoved(messageDatas);
                }
            }
        });

        //消息点击事件
        viewHolder.messageIcon.setImageResource(R.mipmap.message_message_icon);
        // A comment on the message itself is sent as a "public" CommentConfig carrying the row
        // position and the root comment id captured at bind time; nothing happens without a
        // listener.
        viewHolder.messageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedPosition = viewHolder.getLayoutPosition();
                if(listener != null) {
                    CommentConfig commentConfig = new CommentConfig();
                    commentConfig.messagePosition = clickedPosition;
                    commentConfig.commentType = "public";
                    commentConfig.contentType = 0;
                    commentConfig.root_comment_id = rootCommentId;
                    listener.onCommentConfig(commentConfig);
                }
            }
        });

        //回复列表
        if(messageDatas.hasCommentReplies()) {
            // The reply list is shown whenever hasCommentReplies is true, but it is filled only
            // when getCommentReplies returns a non-empty list.
            viewHolder.commentList.setVisibility(View.VISIBLE);
            final List<CommentDatas> commentReplies = messageDatas.getCommentReplies();
            if(commentReplies != null && commentReplies.size() > 0) {
                viewHolder.commentList.setDatas(commentReplies);
            }
            viewHolder.commentList.setOnItemClickListener(new CommentListView.OnItemClickListener() {
                @Override
                public void onItemClick(int commentPosition) {
                    // A reply tap first records the row. It then ignores replies that are null,
                    // replies that lack an author id, and any tap made while no listener is set.
                    clickedPosition = viewHolder.getLayoutPosition();
                    CommentDatas commentDatas = commentReplies.get(commentPosition);
                    if(commentDatas == null) {
                        return;
                    }
                    if(listener == null) {
                        return;
                    }
                    if(commentDatas.getWhoReply() != null && !StringUtil.isNullOrEmpty(commentDatas.getWhoReply().getUserId())) {
                        // When deletion is allowed, a tap on the current user's own reply opens a
                        // CommentDialog. Any other reply, or any reply when canDelete is false,
                        // builds a "reply" CommentConfig addressed to that reply's author, with
                        // its comment id and position. customerInfo.getUserid() must be non-null
                        // here.
                        if(canDelete && AppConfig.getInstance().customerInfo.getUserid().equals(commentDatas.getWhoReply().getUserId())) {
                            CommentDialog commentDialog = new CommentDialog(context, listener, messageDatas, commentDatas);
                            commentDialog.show();
                        }else {
                            CommentConfig commentConfig = new CommentConfig();
                            commentConfig.messagePosition = clickedPosition;
                            commentConfig.commentPosition = commentPosition;
                            commentConfig.commentType = "reply";
                            commentConfig.replyWho = commentDatas.getWhoReply();
                            commentConfig.contentType = 0;
                            commentConfig.root_comment_id = rootCommentId;
                            commentConfig.comment_id = commentDatas.getCommentId();
                            listener.onCommentConfig(commentConfig);
                        }
                    }
                }
            });

            viewHolder.commentList.setOnItemLongClickListener(new CommentListView.OnItemLongClickListener() {
            });
        }else {
            // GONE removes the reply list from the layout for messages with no replies.
            viewHolder.commentList.setVisibility(View.GONE);
        }

        //删除
        if(canDelete && user != null && !StringUtil.isNullOrEmpty(user.getUserId()) && AppConfig.getInstance().customerInfo.getUserid().equals(user.getUserId())) {
            viewHolder.deleteText.setVisibility(View.VISIBLE);
            viewHolder.deleteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickedPosition = viewHolder.getLayoutPosition();
                    if(listener != null) {
                        // Delete taps are forwarded as onMessageSelected with the message.
                        listener.onMessageSelected(messageDatas);
                    }
                }
            });
        }else {
            viewHolder.deleteText.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * Releases and nulls the shared player, rewinds and drops the animation, and clears the
     * callback. A later audio click fetches a player again through getInstance, while footer and
     * action clicks do nothing once listener is null.
     */
    public final void release() {
        if(audioPlayer != null){
            audioPlayer.release();
            audioPlayer = null;
        }

        if(playingDrawable != null) {
            playingDrawable.stop();
            playingDrawable.selectDrawable(0);
            playingDrawable = null;
        }
        if(listener != null) {
            listener = null;
        }
    }
}
