package com.mimelor.xiaoyustory.service;

import rx.i;

final class AudioPlayerService$3 extends i {

	final AudioPlayerService service;

	AudioPlayerService$3(AudioPlayerService service) {
		super();
		this.service = service;
	}

	@Override
	public final void onCompleted() {

	}

	@Override
	public final void onError(Throwable throwable) {

	}

	@Override
	public final void onNext(Object object) {
		AudioPlayerService.updateProgress(service);
	}
}
