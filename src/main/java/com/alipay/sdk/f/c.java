package com.alipay.sdk.f;

/**
 * Runnable that calls dismiss on the outer instance's c when it is set, ignoring any exception
 * that call throws.
 */
final class c implements Runnable {
	final a a_3;

	c(a outer) {
		a_3 = outer;
	}

	@Override
	public final void run() {
		if (a_3.c != null) {
			try {
				a_3.c.dismiss();
				return;
			} catch (Exception exception) {
			}
		}
	}
}
