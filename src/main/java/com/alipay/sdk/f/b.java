/*
 * Runnable that creates the outer instance's c once from d, applies b to setCancelable, then shows
 * c if not already showing, ignoring any exception.
 */
package com.alipay.sdk.f;

final class b implements Runnable {
	final a a_3;

	b(a outer) {
		a_3 = outer;
	}

	@Override
	public final void run() {
		if (a_3.c == null) {
			a_3.c = a_3.new a_2(a_3.d);
			a_3.c.setCancelable(a_3.b);
		}
		try {
			if (!a_3.c.isShowing())
				a_3.c.show();
			return;
		} catch (Exception exception) {
		}
	}
}
