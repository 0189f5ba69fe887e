package com.drasalin.elock.btl2;

public final class R {
	private R() {}
}
