package com.calvelor.axc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

// SCRATCH (screens-B): deleted before reporting.
@RunWith(RobolectricTestRunner.class)
public class ScreensBScratchTest {

    private void wire() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        Intent ai = new Intent("com.calvelor.axc.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(ai, new ComponentName(app, AudioService.class), audio.onBind(ai));
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent ci = new Intent("com.calvelor.axc.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(ci, new ComponentName(app, AudioCacheService.class), cache.onBind(ci));
    }

    private void open(Class<? extends Activity> c, boolean wired) {
        if (wired) wire();
        ActivityController<? extends Activity> ctl = Robolectric.buildActivity(c).setup();
        ShadowLooper.idleMainLooper();
        Activity a = ctl.get();
        drain();
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.recycler);
        System.out.println("SCRATCH " + c.getSimpleName() + " wired=" + wired + " title=" + a.getTitle()
                + " items=" + (rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount())
                + " track_title=" + ((TextView) a.findViewById(R.id.track_title)).getText());
        for (int i = 0; rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
            final StringBuilder sb = new StringBuilder();
            ContextMenu menu = (ContextMenu) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[]{ContextMenu.class}, new java.lang.reflect.InvocationHandler() {
                        public Object invoke(Object o, java.lang.reflect.Method m, Object[] args) {
                            if (m.getName().equals("add") && args != null && args.length == 4) sb.append(args[0]).append(' ');
                            return null;
                        }
                    });
            ((PlaylistAdapter.OnTrackMenuListener) a).onCreateTrackContextMenu(menu, i);
            System.out.println("SCRATCH   row " + i + " groups " + sb);
        }
        ctl.configurationChange(new android.content.res.Configuration());
        ShadowLooper.idleMainLooper();
        ctl.pause().stop();
        ShadowLooper.idleMainLooper();
        ctl.destroy();
    }

    private void drain() {
        Application app = RuntimeEnvironment.getApplication();
        for (int n = 0; n < 10; n++) {
            Intent i = shadowOf(app).getNextStartedService();
            if (i == null) break;
            System.out.println("SCRATCH   started " + i.getAction() + " -> " + i.getComponent().getShortClassName());
            if (i.getComponent().getClassName().endsWith("_PlaylistManager")) {
                try {
                    Class<?> type = Class.forName(i.getComponent().getClassName());
                    android.app.Service m = (android.app.Service) Robolectric.buildService((Class) type, i).create().get();
                    java.lang.reflect.Method h = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    h.setAccessible(true);
                    h.invoke(m, i);
                } catch (Exception e) { throw new RuntimeException(e); }
                ShadowLooper.idleMainLooper();
            }
        }
    }

    @Test public void open19() { open(Audio503219.class, true); }
    @Test public void open30() { open(Audio503230.class, true); }
    @Test public void open19Unwired() { open(Audio503219.class, false); }
    @Test public void open30Unwired() { open(Audio503230.class, false); }
}
