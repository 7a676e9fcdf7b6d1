package com.mimelor.xiaoyustory.service;

import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.datas.login.AAAReturnDatas;

final class AudioPlayerService$10 extends Listener {

	final AudioPlayerService service;
	final AppConfig appConfig;

	AudioPlayerService$10(AudioPlayerService service, AppConfig appConfig) {
		super();
		this.service = service;
		this.appConfig = appConfig;
	}

	@Override
	public final void onSuccess(Object object) {
		// 登录获取usertoken
		AAAReturnDatas aaaReturnDatas = JsonParser.parseAAAReturnDatas((String) object);
		if (aaaReturnDatas != null && aaaReturnDatas.getReturnCode().equals("0")) {
			appConfig.usertoken = aaaReturnDatas.getUsertoken();
		}
		if (service.messageHandler != null) {
			service.messageHandler.sendEmptyMessageDelayed(999, 100L);
		}
	}

	@Override
	public final void onError(Throwable e) {

	}
}
