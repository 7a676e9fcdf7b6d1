package com.mimelor.xiaoyustory.service;

import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.codec.JsonParser;

final class AudioPlayerService$9 extends Listener {

	final AudioPlayerService service;

	AudioPlayerService$9(AudioPlayerService service) {
		super();
		this.service = service;
	}

	@Override
	public final void onSuccess(Object object) {
		// 获取loginCode
		String loginCode = JsonParser.parseLoginCode((String) object);
		if (!StringUtil.isEmpty(loginCode)) {
			AudioPlayerService.handleLoginCode(service, loginCode);
		}
	}

	@Override
	public final void onError(Throwable e) {

	}
}
