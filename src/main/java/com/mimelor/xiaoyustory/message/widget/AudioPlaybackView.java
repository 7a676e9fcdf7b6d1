/*
 * Shows an audio clip's length next to a horn icon: the constructor inflates the layout into this
 * view, looks up both children and fetches the AudioPlayer instance, and setDuration rewrites the
 * label once the length is known.
 */
package com.mimelor.xiaoyustory.message.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.commontool.util.TimeUtil;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.message.AudioPlayer;
import com.mimelor.xiaoyustory.message.AudioRecordManager;

public class AudioPlaybackView extends RelativeLayout {
	private Context context = null;
	private View rootView = null;
	private TextView durationText = null;
	public ImageView hornImage = null;
	
	private AudioPlayer recordHolder = null;
	private long duration = 0;
	private String url = null;
	
	/**
	 * Each shorter constructor delegates with null attributes and style 0, so all setup happens in
	 * the three-argument one.
	 */
	public AudioPlaybackView(Context context) {
		this(context,null);
	}
	
	public AudioPlaybackView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AudioPlaybackView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		// With attachToRoot true the inflated children are added to this layout and the returned
		// view is this layout itself, so the lookups below search it.
		rootView = LayoutInflater.from(this.context).inflate(R.layout.audio_record_playback, this, true);
		
		durationText = (TextView)rootView.findViewById(R.id.tv_audio_duration);
		hornImage = (ImageView)rootView.findViewById(R.id.iv_sound_horn);
		recordHolder = AudioPlayer.getInstance(context);
		// The label starts at zero until setDuration supplies the clip's length; the shared
		// player's position is not touched here.
		duration = 0;
		durationText.setText(TimeUtil.getVoiceDuration((int)duration));
		
	}
	
	/**
	 * Updates only the label; recordHolder.position is not changed.
	 */
	public void setDuration(long duration){
		this.duration = duration;
		// The long is narrowed to int first, so values beyond Integer.MAX_VALUE wrap around.
		durationText.setText(TimeUtil.getVoiceDuration((int)this.duration));
	}
	
	public void setUrl(String url){
		this.url = url;
	}
	
}
