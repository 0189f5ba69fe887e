/*
 * Supplies a service-binding Intent to the base class e and, once the service is bound, builds an
 * e.b result from it. a() first starts a companion service through f(), then returns the bind
 * Intent carrying field b. a(IBinder) sets result.b from a binder call and sets result.a from an
 * asynchronous DH query, waiting at most 120 ms for it.
 */
package com.mob.commons.b;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.mob.commons.q;
import com.mob.tools.MobLog;
import com.mob.tools.utils.DH;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class m extends e {

	public m(Context context) {
		super(context);
	}

	@Override
	protected Intent a() {
		// f() catches and logs its own failures, so the bind Intent is returned even if the
		// service start fails.
		f();
		Intent i = new Intent();
		i.setClassName(q.b("012b@dcceeccecbchcbecceeg5c"),
				q.b("033b-dcceeccecbchcbecceeg%c[ecegOe ciccch be9ecgbeg@c8dhcbdi:eVciccchAbe"));
		i.setAction(q.b("033b?dcceecedcfOdRecceegZcDec+cbh'chdc$dZecedch<d7cb[h,dceceg^e]ciccchMbe"));
		i.putExtra(q.b("025b<dcceecedcfId.ecceeg$c1ec@ic%ci8c]ceec'iBckddDdc$ceEe"), b);
		return i;
	}

	@Override
	protected e.b a(IBinder binder) {
		e.b result = new e.b();
		// Stays true unless the DH answer arrives within the wait below.
		result.a = true;

		result.b = a(q.b("004Udc,cRchcb"), binder,
				q.b("026bUdcceecedcf(dXec<f'chedecgbeg cZdhcbdh*dhe;cide4cbe"), 3, new String[] {});

		// Hands the asynchronous answer back to this thread: false when the response carries no
		// value, true otherwise.
		final LinkedBlockingQueue<Boolean> queue = new LinkedBlockingQueue<Boolean>();
		DH.requester(a_3).getMpfo(q.b("012b:dcceeccecbchcbecceeg$c"), 0)
				.request(new DH.DHResponder() {
					@Override
					public void onResponse(DH.DHResponse res) {
						if (res.getMpfo() == null) {
							queue.offer(false);
						} else {
							queue.offer(true);
						}
					}
				});
		// 最多等待120毫秒的查询结果
		try {
			// A timeout returns null and leaves result.a unchanged; an interrupt is swallowed by
			// the catch.
			Boolean get = queue.poll(120, TimeUnit.MILLISECONDS);
			if (get != null) {
				result.a = get;
			}
		} catch (Throwable t) {
		}

		return result;
	}

	private void f() {
		try {
			Intent i = new Intent();
			i.setClassName(q.b("012bNdcceeccecbchcbecceegMc"),
					q.b("033bLdcceeccecbchcbecceeg2c+eceg6e3ciccch>beLecgbegTc_hb?f;di3eUciccch?be"));
			i.setAction(q.b("032bBdcceecedcf-dUecceegTc%ec*cbh%chdc9dTecegThc:ciJhMeceg2e+ciccchUbe"));
			i.putExtra(q.b("025b<dcceecedcf)dUecceegZc3ec$ic;ci5c>ceecNiIckdd@dcMceHe"), b);
			i.putExtra(q.b("026b!dcceecedcf^dUecceeg[c@ecXic'ciQcKceeccicfFd9ch'd[eg=eh"), true);
			a_3.startService(i);
		} catch (Throwable t) {
			MobLog.getInstance().d(t);
		}
	}

}
