// Host stand-in: drives the app under Robolectric as a person would (the start runner and the tests
// use it). It starts MainActivity with the stand-ins, and runs typed commands: screen, tap, longtap,
// type, back, allow, deny, notifications, notification, wait, screenshot.
package host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lormenix.anydana.BaseView;
import com.lormenix.anydana.Const;
import com.lormenix.anydana.MainActivity;
import com.lormenix.anydana.screen._RootView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    public static final String COMMANDS = "screen, tap X [DX,DY], longtap X, drag X -> Y, scroll X, type ID TEXT, back, allow, deny,"
            + " notifications, notification N [ID], wait S, screenshot FILE, restart, open CHILDVIEWKEY, server stop|start, phone IMEI SIM ANDROIDID,"
            + " pump NAME leave-after|off-after N, pump NAME busy on|off, pump NAME password DIGITS, quit";
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> mServices = new LinkedHashMap<>();
    private int mStartId = 0;
    private int mToastCount = 0;
    private ShadowActivity.PermissionsRequest mAnswered;

    /** Starts MainActivity as the launcher does, with Bluetooth on, and lets its first frames run. */
    public static Host start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The stand-ins that the app meets (server, pumps, transmitter, bridge) start here.
        TransmitterStandIn.start();
        ServerStandIn.start();
        PumpStandIn.start();
        XDripBridgeStandIn.start();
        Host host = new Host();
        host.mStack.add(Robolectric.buildActivity(MainActivity.class).setup());
        host.waitMs(200);
        return host;
    }

    public Activity activity() {
        return mStack.get(mStack.size() - 1).get();
    }

    /** Runs the main looper for ms of app time, letting real threads (network, sockets) run meanwhile. */
    public void waitMs(long ms) {
        for (long t = 0; t < ms; t += 50) {
            try { Thread.sleep(3); } catch (InterruptedException e) { return; }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - t)));
            followServices();
            followActivities();
        }
    }

    /**
     * Creates and starts the services the app asked for (each start reaches onStartCommand) and
     * destroys stopped ones, as the system would; ActivityManager.getRunningServices lists them.
     */
    private void followServices() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> c = mServices.get(i.getComponent().getClassName());
            if (c == null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
                    c = Robolectric.buildService(cls, i);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                mServices.put(i.getComponent().getClassName(), c);
                listRunningServices();
                c.create();
            }
            c.withIntent(i).startCommand(0, ++mStartId);
        }
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> c = mServices.remove(i.getComponent().getClassName());
            listRunningServices();
            if (c != null) c.destroy();
        }
    }

    private void listRunningServices() {
        Context app = RuntimeEnvironment.getApplication();
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : mServices.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** A running service of class c, or null. */
    public Service service(Class<? extends Service> c) {
        ServiceController<? extends Service> s = mServices.get(c.getName());
        return s == null ? null : s.get();
    }

    /** Starts an activity the app asked for, and drops finished ones, as the system would. */
    private void followActivities() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next == null && !mStack.isEmpty()) {
            next = shadowOf(activity()).getNextStartedActivity();
            if (next == null) break;
        }
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                mStack.add(Robolectric.buildActivity(c, next).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while (mStack.size() > 1 && activity().isFinishing()) {
            mStack.remove(mStack.size() - 1).pause().stop().destroy();
        }
    }

    public boolean isFinished() {
        return mStack.size() == 1 && activity().isFinishing();
    }

    /** The app's popup on top, if one is showing. */
    public View topPopup() {
        Activity a = activity();
        return a instanceof com.lormenix.anydana.BaseActivity && ((com.lormenix.anydana.BaseActivity) a).isShowPopup()
                ? ((com.lormenix.anydana.BaseActivity) a).getLastPopupView() : null;
    }

    /** Runs the app for up to ms until a popup of the app shows (one that a server's answer brings comes late). */
    public void waitForPopup(long ms) {
        for (long t = 0; t < ms && topPopup() == null; t += 100) waitMs(100);
    }

    /** The dialog on top, if one is showing. */
    public Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    private View rootView() {
        Dialog d = topDialog();
        return d != null ? d.getWindow().getDecorView() : activity().getWindow().getDecorView();
    }

    private static boolean shown(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.getVisibility() != View.VISIBLE || p.getAlpha() == 0f) return false;
        }
        return true;
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID) return "";
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "";
        }
    }

    private static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** The visible texts with their view ids, top window first. */
    public List<String> screen() {
        List<String> lines = new ArrayList<>();
        List<View> views = new ArrayList<>();
        collect(rootView(), views);
        for (View v : views) {
            if (!shown(v)) continue;
            String id = idName(v);
            if (v instanceof TextView) {
                String text = ((TextView) v).getText().toString().replace('\n', ' ').trim();
                if (text.isEmpty() && id.isEmpty()) continue;
                lines.add((id.isEmpty() ? "-" : id) + ": " + text + (v instanceof EditText ? "  [field]" : ""));
            } else if (!id.isEmpty() && (v.isClickable() || v.isLongClickable())) {
                lines.add(id + ": [" + v.getClass().getSimpleName() + "]");
            }
        }
        return lines;
    }

    public String screenText() {
        return String.join("\n", screen());
    }

    /** Finds a shown view by id name, or else by its exact text, or else by text it contains. */
    public View find(String target) {
        // "X#N" is the N-th shown match of X (1 = the first), for controls that repeat in one view
        int n = 1, hash = target.lastIndexOf('#');
        if (hash > 0 && target.substring(hash + 1).matches("\\d+")) {
            n = Integer.parseInt(target.substring(hash + 1));
            target = target.substring(0, hash);
        }
        List<View> views = new ArrayList<>();
        collect(rootView(), views);
        View popup = topDialog() == null ? topPopup() : null;
        if (popup != null) {
            // the top popup's views first: a finger reaches them before the screen under it
            List<View> top = new ArrayList<>();
            collect(popup, top);
            views.removeAll(top);
            views.addAll(0, top);
        }
        // views in sight before those that are not (a pager's other pages, rows scrolled away)
        List<View> away = new ArrayList<>();
        for (View v : views) if (!v.getGlobalVisibleRect(new android.graphics.Rect())) away.add(v);
        views.removeAll(away);
        views.addAll(away);
        List<View> byId = new ArrayList<>(), exact = new ArrayList<>(), part = new ArrayList<>();
        for (View v : views) {
            if (!shown(v)) continue;
            if (idName(v).equals(target)) byId.add(v);
            if (!(v instanceof TextView)) continue;
            String text = ((TextView) v).getText().toString();
            // a text that a tap acts on (a button, a row, a tile) comes before a plain label
            List<View> list = text.trim().equals(target) ? exact : text.contains(target) ? part : null;
            if (list != null) list.add(actionable(v) ? countActionable(list) : list.size(), v);
        }
        for (List<View> list : java.util.Arrays.asList(byId, exact, part)) {
            if (list.size() >= n) return list.get(n - 1);
        }
        return null;
    }

    private static boolean actionable(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isClickable() || p.getParent() instanceof AdapterView) return true;
        }
        return false;
    }

    private static int countActionable(List<View> list) {
        int i = 0;
        while (i < list.size() && actionable(list.get(i))) i++;
        return i;
    }

    /** Drags the grid or list item that holds from onto the one that holds to, with one finger. */
    public void drag(String from, String to) {
        View[] a = adapterItem(need(from)), b = adapterItem(need(to));
        if (a == null || b == null || a[0] != b[0]) throw new IllegalArgumentException("not two items of one grid");
        View grid = a[0];
        float ax = a[1].getLeft() + a[1].getWidth() / 2f, ay = a[1].getTop() + a[1].getHeight() / 2f;
        float bx = b[1].getLeft() + b[1].getWidth() / 2f, by = b[1].getTop() + b[1].getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, ax, ay, 0));
        for (int i = 1; i <= 4; i++) {
            grid.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50 * i, android.view.MotionEvent.ACTION_MOVE,
                    ax + (bx - ax) * i / 4, ay + (by - ay) * i / 4, 0));
        }
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 300, android.view.MotionEvent.ACTION_UP, bx, by, 0));
        waitMs(300);
    }

    /** Scrolls a list or scroll view (by id or a text inside it) on by a page. */
    public void scroll(String target) {
        View v = need(target);
        while (!(v instanceof android.widget.AbsListView || v instanceof android.widget.ScrollView) && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        if (v instanceof android.widget.AbsListView) {
            android.widget.AbsListView list = (android.widget.AbsListView) v;
            list.setSelection(Math.max(list.getFirstVisiblePosition() + 1, list.getLastVisiblePosition()));
        } else {
            v.scrollBy(0, v.getHeight());
        }
        waitMs(100);
    }

    private View need(String target) {
        View v = find(target);
        if (v == null) throw new IllegalArgumentException("no shown view '" + target + "'");
        return v;
    }

    /** The item of an AdapterView that holds v, if any: {adapterView, itemView}. */
    private static View[] adapterItem(View v) {
        View child = v;
        for (Object p = v.getParent(); p instanceof View; child = (View) p, p = ((View) p).getParent()) {
            if (p instanceof AdapterView) return new View[]{(View) p, child};
        }
        return null;
    }

    /**
     * Taps a view as a finger does: a touch down and up at its centre (or at dx,dy inside it, in pixels from
     * its top left), given to the window on top, whose touch dispatch decides what takes it (a list or grid
     * chooses the item there); a view out of its scroll view's or list's sight is first brought into it.
     */
    public void tap(String target) {
        String[] at = target.matches(".*\\S\\s+\\d+,\\d+") ? target.substring(target.lastIndexOf(' ') + 1).split(",") : null;
        View v = need(at == null ? target : target.substring(0, target.lastIndexOf(' ')).trim());
        v.requestRectangleOnScreen(new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), true);
        View[] item = adapterItem(v);
        if (item != null && item[0] instanceof android.widget.AbsListView) {
            // an item partly out of its list's sight: the list is scrolled on until it shows whole
            android.widget.AbsListView list = (android.widget.AbsListView) item[0];
            int below = item[1].getBottom() - list.getHeight() + list.getPaddingBottom(), above = item[1].getTop() - list.getPaddingTop();
            if (below > 0 || above < 0) list.scrollListBy(below > 0 ? below : above);
        }
        View root = rootView();
        // the point in window space, through each view's own transform (a rotated arrow, a sliding popup)
        float[] p = {at == null ? v.getWidth() / 2f : Integer.parseInt(at[0]), at == null ? v.getHeight() / 2f : Integer.parseInt(at[1])};
        for (View c = v; c != root && c.getParent() instanceof View; c = (View) c.getParent()) {
            c.getMatrix().mapPoints(p);
            p[0] += c.getLeft() - ((View) c.getParent()).getScrollX();
            p[1] += c.getTop() - ((View) c.getParent()).getScrollY();
        }
        long t = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t, action, p[0], p[1], 0);
            root.dispatchTouchEvent(e);
            e.recycle();
        }
        // a list chooses its item after showing it pressed for a moment
        waitMs(300);
    }

    public void longTap(String target) {
        View v = need(target);
        View[] item = adapterItem(v);
        if (item != null && item[0] instanceof AdapterView && ((AdapterView<?>) item[0]).getOnItemLongClickListener() != null) {
            AdapterView<?> list = (AdapterView<?>) item[0];
            int pos = list.getPositionForView(item[1]);
            list.getOnItemLongClickListener().onItemLongClick(list, item[1], pos, list.getItemIdAtPosition(pos));
        } else {
            View c = v;
            while (!c.isLongClickable() && c.getParent() instanceof View) c = (View) c.getParent();
            c.performLongClick();
        }
        waitMs(100);
    }

    public void type(String target, String text) {
        View v = need(target);
        if (!(v instanceof EditText)) throw new IllegalArgumentException("'" + target + "' is not a field");
        v.requestFocus();
        ((EditText) v).setText(text);
        waitMs(50);
    }

    public void back() {
        Dialog d = topDialog();
        if (d != null) d.onBackPressed();
        else activity().onBackPressed();
        waitMs(100);
    }

    /** Answers the app's last permission request: every permission granted, or every one denied. */
    public boolean answerPermissions(boolean allow) {
        ShadowActivity sa = shadowOf(activity());
        ShadowActivity.PermissionsRequest req = sa.getLastRequestedPermission();
        if (req == null || req == mAnswered) return false;
        mAnswered = req;
        int[] results = new int[req.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
        activity().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        waitMs(100);
        return true;
    }

    public List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** A notification's texts: its title and text, or the texts of its custom view. */
    public static String notificationText(Notification n) {
        List<String> texts = new ArrayList<>();
        if (n.contentView != null) {
            Context c = RuntimeEnvironment.getApplication();
            List<View> views = new ArrayList<>();
            collect(n.contentView.apply(c, new android.widget.FrameLayout(c)), views);
            for (View v : views) {
                if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
            }
        } else {
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return String.join(" | ", texts);
    }

    /** Opens notification n as a tap on it does: sends its content intent. */
    public void openNotification(int n) throws PendingIntent.CanceledException {
        notifications().get(n).contentIntent.send();
        waitMs(200);
    }

    /** Taps the view with id name id in notification n's custom view (a button with its own click intent). */
    public void tapNotification(int n, String id) {
        Context c = RuntimeEnvironment.getApplication();
        View root = notifications().get(n).contentView.apply(c, new android.widget.FrameLayout(c));
        root.findViewById(c.getResources().getIdentifier(id, "id", c.getPackageName())).performClick();
        waitMs(200);
    }

    /** Toasts shown since the last call. */
    public List<String> newToasts() {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        List<String> out = new ArrayList<>();
        if (toasts.size() > mToastCount) out.add(String.valueOf(ShadowToast.getTextOfLatestToast()));
        mToastCount = toasts.size();
        return out;
    }

    /**
     * Draws the shown window, as the display does (Robolectric draws nothing by itself); views that
     * set texts while drawing, such as the sensor graph, show them after this.
     */
    public Bitmap draw() {
        View root = rootView();
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        return b;
    }

    public void screenshot(String file) throws Exception {
        Bitmap b = draw();
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Ends the app and starts it again, as a person does; what the app stored stays. */
    public void restart() {
        while (!mStack.isEmpty()) {
            ActivityController<? extends Activity> c = mStack.remove(mStack.size() - 1);
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        mStack.add(Robolectric.buildActivity(MainActivity.class).setup());
        waitMs(200);
    }

    /** Opens a screen through _RootView by its ChildViewKey, for screens that no row opens. */
    public void open(Const.ChildViewKey key) {
        ((_RootView) ((MainActivity) activity()).getSelectView()).addVisibleView(key, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
        waitMs(500);
    }

    /** Runs one typed command and returns what it did. */
    public String exec(String line) throws Exception {
        String[] w = line.trim().split("\\s+", 2);
        String cmd = w[0], arg = w.length > 1 ? w[1] : "";
        String out;
        switch (cmd) {
            case "screen": draw(); out = screenText(); break;
            case "tap": tap(arg); out = "tapped " + arg; break;
            case "longtap": longTap(arg); out = "long-tapped " + arg; break;
            case "drag": {
                String[] a = arg.split("\\s+->\\s+", 2);
                drag(a[0], a[1]);
                out = "dragged " + a[0] + " onto " + a[1];
            } break;
            case "scroll": scroll(arg); out = "scrolled " + arg; break;
            case "type": {
                String[] a = arg.split("\\s+", 2);
                type(a[0], a.length > 1 ? a[1] : "");
                out = "typed into " + a[0];
            } break;
            case "back": back(); out = "pressed back"; break;
            case "allow": case "deny":
                out = answerPermissions(cmd.equals("allow")) ? (cmd.equals("allow") ? "allowed" : "denied") + " the permission request" : "no permission request";
                break;
            case "notifications": {
                StringBuilder sb = new StringBuilder();
                List<Notification> list = notifications();
                for (int i = 0; i < list.size(); i++) {
                    sb.append(i).append(": ").append(notificationText(list.get(i))).append('\n');
                }
                out = list.isEmpty() ? "no notifications" : sb.toString().trim();
            } break;
            case "notification": {
                String[] a = arg.trim().split("\\s+");
                if (a.length > 1) tapNotification(Integer.parseInt(a[0]), a[1]);
                else openNotification(Integer.parseInt(a[0]));
                out = (a.length > 1 ? "tapped " + a[1] + " in notification " : "opened notification ") + a[0];
            } break;
            case "wait": waitMs((long) (Double.parseDouble(arg) * 1000)); out = "waited " + arg + " s"; break;
            case "screenshot": screenshot(arg); out = "saved " + arg; break;
            case "restart": restart(); out = "restarted the app"; break;
            case "open": open(Const.ChildViewKey.valueOf(arg)); out = "opened " + arg; break;
            case "phone": {
                String[] a = arg.split("\\s+");
                ServerStandIn.givePhone(a[0], a[1], a[2]);
                out = "the phone's identity is now IMEI " + a[0] + ", SIM " + a[1] + ", Android ID " + a[2];
            } break;
            case "server":
                if (arg.equals("stop")) ServerStandIn.stop(); else ServerStandIn.start();
                out = "server stand-in " + (arg.equals("stop") ? "stopped" : "started");
                break;
            case "pump": {
                String[] a = arg.split("\\s+");
                PumpStandIn pump = PumpStandIn.get(a[0]);
                if (a[1].equals("busy")) {
                    pump.busy = a[2].equals("on");
                    out = pump.name + (pump.busy ? " is busy on its own screen" : " is no longer busy");
                } else if (a[1].equals("password")) {
                    pump.setPassword(a[2]);
                    out = pump.name + "'s password is now " + a[2];
                } else {
                    if (a[1].equals("off-after")) PumpHistoryFamily.switchOffAfter(pump, Integer.parseInt(a[2]));
                    else PumpHistoryFamily.leaveAfter(pump, Integer.parseInt(a[2]));
                    out = pump.name + (a[1].equals("off-after") ? " is switched off" : " leaves range") + " after sending "
                            + a[2] + " more history records";
                }
            } break;
            default: out = "unknown command: " + cmd + " (" + COMMANDS + ")";
        }
        StringBuilder sb = new StringBuilder(out);
        for (String t : newToasts()) sb.append("\ntoast: ").append(t);
        if (isFinished()) sb.append("\nthe app has finished");
        return sb.toString();
    }
}
