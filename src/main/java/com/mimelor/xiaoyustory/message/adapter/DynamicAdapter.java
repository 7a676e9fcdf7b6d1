/*
 * Binds reply and like notifications to RecyclerView rows. Each row gets a text, voice or empty
 * reply holder based on the item's content type, and all of them are inflated from one layout.
 * Every row shows an avatar, a time and a colored sentence built from SpannableString pieces that
 * the constructor prepares once. Voice rows share one AudioPlayer and one AnimationDrawable. A
 * click stops the previous animation, starts the clicked row's animation and plays its audio. The
 * player's completion callback then clears the playing row and redraws the list. datas must be
 * assigned before the list is shown.
 */
package com.mimelor.xiaoyustory.message.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.common.commontool.util.StringUtil;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.message.AudioPlayer;
import com.mimelor.xiaoyustory.message.data.DynamicDatas;
import com.mimelor.xiaoyustory.message.data.User;
import com.mimelor.xiaoyustory.message.holder.reply.EmptyReplyViewHolder;
import com.mimelor.xiaoyustory.message.holder.reply.ReplyViewHolder;
import com.mimelor.xiaoyustory.message.holder.reply.TextReplyViewHolder;
import com.mimelor.xiaoyustory.message.holder.reply.VoiceReplyViewHolder;
import com.mimelor.xiaoyustory.message.widget.AudioPlaybackView;
import com.mimelor.xiaoyustory.util.UserNameUtil;
import com.facebook.fresco.helper.Phoenix;

import java.util.List;

public class DynamicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context = null;
    public ItemClickListener clickListener = null;
    /**
     * Both colors are resolved from resources once in the constructor and reused by every bind.
     */
    private int replyColor = 0;
    private int textColor = 0;
    /**
     * Prebuilt spans reused in every bind; SpannableStringBuilder.append copies their text and
     * spans into the builder, so these shared objects are not changed.
     */
    private SpannableString replyText = null;
    private SpannableString myCommentText  = null;
    public List<DynamicDatas> datas = null;
    public AudioPlayer audioPlayer = null;
    /**
     * Animation of the row currently playing. The click handlers, the bind step and the playback
     * callbacks all share it, and it becomes null once playback completes.
     */
    public AnimationDrawable playingDrawable = null;
    /**
     * Adapter position of the row whose audio was last started, or -1 when none; each bind
     * compares it with its own position to decide which horn keeps animating.
     */
    int playingPosition = -1;
    private String unknownUserName = null;
    public DynamicListener listener = null;

    public DynamicAdapter(Context mContext) {
        context= mContext;
        replyColor = ContextCompat.getColor(context, R.color.series_select_title);
        textColor = ContextCompat.getColor(context, R.color.play_input_text_color);
        // The reply label is colored only from index 3 to 4 (one character, end exclusive), so the
        // resource string must be at least four characters long or setSpan throws.
        replyText = buildColorSpan(context.getString(R.string.reply), 3, 4, replyColor);
        myCommentText = buildColorSpanAll(context.getString(R.string.my_comment), textColor);
        audioPlayer = AudioPlayer.getInstance(context);
        unknownUserName = context.getResources().getString(R.string.unknown_user);
    }

    /**
     * Content type 1 maps to the voice holder, 0 to the text holder, and any other value to 2; for
     * example, content type 7 yields 2 and so an EmptyReplyViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        DynamicDatas dynamicDatas = datas.get(position);
        if(1 != dynamicDatas.getContentType()) {
            if(dynamicDatas.getContentType() == 0) {
                return 0;
            }else {
                return 2;
            }
        }else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // All holder types share the dynamic_item layout; a view type other than 0, 1 or 2 also
        // gets an EmptyReplyViewHolder.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dynamic_item, parent, false);
        if(viewType == 0) {
            return new TextReplyViewHolder(view);
        }else if(1 == viewType) {
            return new VoiceReplyViewHolder(view);
        }else if(2 == viewType){
            return new EmptyReplyViewHolder(view);
        }
        return new EmptyReplyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ReplyViewHolder replyViewHolder = (ReplyViewHolder) holder;
        final DynamicDatas listDatas = datas.get(position);
        User user = listDatas.getWhoReply();
        // Without a user or an avatar URL the default login_user icon is set explicitly, so a
        // recycled row does not keep the previous row's picture.
        if(user != null && !StringUtil.isNullOrEmpty(listDatas.getWhoReply().getAvatar())) {//头像
            String url = listDatas.getWhoReply().getAvatar();
            Phoenix.with(replyViewHolder.avatarIcon).load(url);
        }else {
            replyViewHolder.avatarIcon.setImageResource(R.mipmap.login_user);
        }
        replyViewHolder.timeText.setText(listDatas.getCreateTime());//时间
        // Dynamic type 0 renders name, reply label, then content. The name part is added only when
        // the replying user has an id. Each colored piece carries an exclusive span, so the space
        // and content appended after it stay uncolored.
        if(listDatas.getDynamicType() == 0) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            if(user != null && !StringUtil.isEmpty(user.getUserId())) {
                String displayName = UserNameUtil.getDisplayName(user, unknownUserName);
                SpannableString replyUserName = buildColorSpanAll(displayName, replyColor);
                ssb.append(replyUserName);
                ssb.append(" ");
            }
            ssb.append(replyText);
            ssb.append(listDatas.getContent());
            replyViewHolder.contentText.setText(ssb);
        }else {
            // Any other dynamic type renders the name followed by the like text, coloring indices
            // 0 to name.length(); for a name "Ann" that covers indices 0 to 3, leaving the space
            // and the rest uncolored. A null user falls back to the unknown-user string.
            String name = listDatas.getWhoReply() != null ? UserNameUtil.getDisplayName(listDatas.getWhoReply(), unknownUserName) : unknownUserName;
            SpannableString commentText = buildColorSpan(name + " " + context.getString(R.string.like_your_comment), 0, name.length(), replyColor);
            replyViewHolder.contentText.setText(commentText);
        }
        // The switch reads the holder's own viewType rather than the item's content type, and the
        // instanceof checks guard each cast.
        switch (replyViewHolder.viewType) {
            case 0:
                if (replyViewHolder instanceof TextReplyViewHolder) {
                    TextReplyViewHolder textReplyViewHolder = (TextReplyViewHolder) replyViewHolder;
                    // A new builder is made from the shared myCommentText on every bind, so
                    // appending the quoted content leaves the shared span as it was.
                    SpannableStringBuilder textContent = new SpannableStringBuilder(myCommentText);
                    if(!StringUtil.isNullOrEmpty(listDatas.getPreContent())) {
                        textContent.append(listDatas.getPreContent());
                    }
                    textReplyViewHolder.textContent.setText(textContent);
                }
                break;

            case 1:
                if (replyViewHolder instanceof VoiceReplyViewHolder) {
                    VoiceReplyViewHolder holder1 = (VoiceReplyViewHolder) replyViewHolder;
                    holder1.audioView.setUrl(listDatas.getPreContent());
                    holder1.audioView.setDuration(listDatas.getVoiceTime());
                    // Rows other than the playing one get the record_play_animation background set
                    // again, so a recycled view does not keep another row's horn state.
                    if(playingPosition != position) {
                        holder1.audioView.hornImage.setBackground(context.getResources().getDrawable(R.drawable.record_play_animation));
                    }else {
                        // When the playing row is rebound while audio still plays, the shared
                        // drawable is replaced by this view's horn background and restarted, so
                        // the animation follows the view now showing the row; after completion
                        // playingDrawable is null and nothing restarts.
                        if(playingDrawable != null && audioPlayer != null && audioPlayer.playing){
                            playingDrawable = (AnimationDrawable)holder1.audioView.hornImage.getBackground();
                            playingDrawable.start();
                        }
                    }

                    holder1.audioView.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Any animation from an earlier click is halted and rewound to its
                            // first frame before deciding what this click does.
                            if(playingDrawable != null) {
                                playingDrawable.stop();
                                playingDrawable.selectDrawable(0);
                            }
                            // Re-fetches the shared player if the field has been cleared.
                            if(audioPlayer == null) {
                                audioPlayer = AudioPlayer.getInstance(context);
                            }
                            // Clicking the row that is already playing works as a stop toggle;
                            // position here is the value captured when this row was bound.
                            if(audioPlayer.playing && playingPosition == position) {
                                audioPlayer.stop();
                                return;
                            }
                            playingPosition = position;
                            ImageView hornImage = ((AudioPlaybackView)v).hornImage;
                            // The previous clip is stopped before the new one starts, and the
                            // clicked view's horn drawable becomes the shared playingDrawable.
                            audioPlayer.stop();
                            playingDrawable = (AnimationDrawable) hornImage.getBackground();
                            playingDrawable.start();
                            audioPlayer.play(datas.get(playingPosition).getPreContent());
                            // The player's listener is replaced on every click, so only the latest
                            // playback reports back to this adapter.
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
                                    // Completion clears the playing state and rebinds every row,
                                    // so each horn returns to its idle background; a plain stop
                                    // only rewinds the animation.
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
                break;
        }
        // The row click is wired only if clickListener is already set at bind time and hands the
        // tapped row's data object to it.
        if(clickListener != null) {
            replyViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onItemClick(listDatas);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // datas has no default value, so it must be assigned before the RecyclerView asks for the
        // count.
        return datas.size();
    }

    @NonNull
    private static SpannableString buildColorSpan(String source, int start, int end, int color) {
        SpannableString ss = new SpannableString(source);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the color from spreading to text inserted at either end,
        // which matters when these strings are appended into a SpannableStringBuilder.
        ss.setSpan(new ForegroundColorSpan(color), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    @NonNull
    private static SpannableString buildColorSpanAll(String source, int color) {
        // Same as buildColorSpan with the range covering the whole source string.
        SpannableString ss = new SpannableString(source);
        ss.setSpan(new ForegroundColorSpan(color), 0, source.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    public interface ItemClickListener {
        void onItemClick(DynamicDatas dynamicDatas);
    }

    public interface DynamicListener {
    }
}
