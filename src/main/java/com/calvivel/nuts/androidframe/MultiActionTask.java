package com.calvivel.nuts.androidframe;

import a2.g1_2;
import a2.j0_2;
import a2.n0_2;

import android.util.Pair;

import d0.g0_2;
import d0.l0_2;

import g.u_2;
import g.w0_2;

import j.a0_2;

import j0.c0_2;

import n.a1_2;
import n.d0_2;
import n.r0_2;

import s.m_2;

import z.f0_2;
import z.x_2;

/**
 * One runnable for several deferred calls; kind selects how target, param and extra are cast, and
 * a wrong combination throws ClassCastException.
 */
public final class MultiActionTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object param;
    public final Object extra;

    public MultiActionTask(Object target, Object param, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.param = param;
        this.extra = extra;
    }

    /**
     * This constructor always gives kind 7, which the default branch handles.
     */
    public MultiActionTask(z.e_2 target, String extra, z.d_2 param) {
        this.kind = 7;
        this.target = target;
        this.extra = extra;
        this.param = param;
    }

    @Override
    public final void run() {
        Object param = this.param;
        Object extra = this.extra;
        Object target = this.target;
        switch (this.kind) {
            case 0:
                NutsVideoPlayer.runOpenTask((NutsVideoPlayer) target, (NutsAndroidActivity) param, (String) extra);
                return;
            case 1: {
                n0_2 entry = (n0_2) target;
                int index = entry.i;
                g0_2 item = (g0_2) entry.j_3;
                ((l0_2) param).h(index, item, (a0.h_2) extra);
                return;
            }
            case 2: {
                c0_2 wrapper = (c0_2) target;
                wrapper.getClass();
                int ignored = a0_2.a;
                d0_2 player = wrapper.c.a;
                player.getClass();
                o.f_2 dispatcher = player.r;
                o.a_2 event = dispatcher.i();
                o.c_2 callback = new o.c_2(event, (u_2) param, (n.f_2) extra, 7);
                // Case 2 is like case 5 but uses event 1017 and callback kind 7.
                dispatcher.l(event, 1017, callback);
                return;
            }
            case 3: {
                r0_2 source = (r0_2) target;
                source.getClass();
                g1_2 items = ((a2.g0_2) param).h();
                o.f_2 dispatcher = source.c;
                w0_2 playerRef = dispatcher.o_3;
                playerRef.getClass();
                o.e_2 tracker = dispatcher.l;
                tracker.getClass();
                tracker.b = j0_2.j(items);
                // Selection fields are set only for a non-empty list, and the tracker object is
                // built only once.
                if (!items.isEmpty()) {
                    tracker.e = (g0_2) items.get(0);
                    g0_2 selected = (g0_2) extra;
                    selected.getClass();
                    tracker.f = selected;
                }
                if (tracker.d == null) {
                    tracker.d = o.e_2.b(playerRef, tracker.b, tracker.e, tracker.a);
                }
                tracker.d(((d0_2) playerRef).k());
                return;
            }
            case 4: {
                o.f_2 dispatcher = ((a1_2) ((e0.c_2) target).j_3).h;
                Pair pair = (Pair) param;
                dispatcher.v((Integer) pair.first, (g0_2) pair.second, (Exception) extra);
                return;
            }
            case 5: {
                c0_2 wrapper = (c0_2) target;
                wrapper.getClass();
                int ignored = a0_2.a;
                d0_2 player = wrapper.c.a;
                player.getClass();
                o.f_2 dispatcher = player.r;
                o.a_2 event = dispatcher.i();
                o.c_2 callback = new o.c_2(event, (u_2) param, (n.f_2) extra, 9);
                // Event 1009 with callback kind 9.
                dispatcher.l(event, 1009, callback);
                return;
            }
            case 6: {
                m_2 entry = (m_2) target;
                int index = entry.a;
                g0_2 item = entry.b;
                ((s.n_2) param).v(index, item, (Exception) extra);
                return;
            }
            default: {
                z.p_2 state = (z.p_2) ((z.e_2) target).k.j_3;
                String text = (String) extra;
                state.c = text;
                z.d_2 descriptor = (z.d_2) param;
                f0_2 value = descriptor.q();
                z.r_2 controller = state.d;
                // The value is stored and the controller marked only when q() is non-null; E()
                // runs in either case.
                if (value != null) {
                    z.m_2 model = controller.l;
                    int key = descriptor.a();
                    x_2 registry = model.r;
                    registry.k.put(Integer.valueOf(key), value);
                    controller.D = true;
                }
                controller.E();
                return;
            }
        }
    }
}
