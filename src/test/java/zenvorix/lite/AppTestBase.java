package zenvorix.lite;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import dvr.DvrStandIn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Shared set-up: a fresh data store per test, and helpers that drive the screens as a person would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private final Map<DvrStandIn, Path> m_dvrs = new HashMap<>();
    private final List<ActivityController<?>> m_opened = new ArrayList<>();
    protected ActivityController<MainActivity> m_main;

    @Before
    public void resetStore() throws Exception {
        // The store is a process-wide singleton, and Robolectric keeps classes between tests.
        Constructor<ICatchStructData> ctor = ICatchStructData.class.getDeclaredConstructor();
        ctor.setAccessible(true);
        Field instance = ICatchStructData.class.getDeclaredField("m_Instance");
        instance.setAccessible(true);
        instance.set(null, ctor.newInstance());
        ICatchStructStaticData.m_bIsTesting = false;
        ICatchStructStaticData.m_bNeedToCheckExpiry = false;
    }

    @After
    public void stopDvrs() {
        for (DvrStandIn dvr : m_dvrs.keySet())
            dvr.stop();
    }

    protected static ICatchStructData data() {
        return ICatchStructData.GetInstance();
    }

    /** Runs what is due on the main thread, and layout. */
    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets the main screen's 5-second refresh run once. */
    protected static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long lEnd = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < lEnd);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected MainActivity startMain() {
        m_main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return m_main.get();
    }

    /** Closes the main screen and opens it again, which reloads everything from the database. */
    protected MainActivity restartMain() {
        m_main.pause().stop().destroy();
        return startMain();
    }

    /** The screen opened last closes, as after its Cancel or Back, and the main screen returns. */
    protected void back() {
        m_opened.remove(m_opened.size() - 1).pause().stop().destroy();
        if (m_opened.isEmpty())
            m_main.resume();
        settle();
    }

    /** Waits for the dialog that answers, past the one shown before and any progress dialog. */
    protected static AlertDialog waitForAnswer(Dialog before) throws InterruptedException {
        waitFor(() -> latestDialog() != before && !(shadowOf(latestDialog()).getView() instanceof android.widget.ProgressBar));
        return latestDialog();
    }

    /** Starts the activity that the given one asked for, as the host would. */
    protected <T extends android.app.Activity> T follow(android.app.Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no " + type.getSimpleName() + " started", intent != null && intent.getComponent().getClassName().equals(type.getName()));
        if (m_main != null && from == m_main.get())
            m_main.pause();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        m_opened.add(controller);
        T activity = controller.get();
        settle();
        return activity;
    }

    /** Presses the button of a screen that shows the given label. */
    protected static void press(android.app.Activity activity, int nLabel) {
        settle();
        press(activity.getWindow().getDecorView(), activity.getString(nLabel));
    }

    /** Presses the button with the given label inside a dialog's view. */
    protected static void press(View root, String sLabel) {
        assertTrue(sLabel, press0(root, sLabel));
        settle();
    }

    private static boolean press0(View view, String sLabel) {
        if (view instanceof android.widget.Button && ((android.widget.Button) view).getText().toString().equals(sLabel))
            return view.performClick();
        for (int count = 0; view instanceof ViewGroup && count < ((ViewGroup) view).getChildCount(); count++)
            if (press0(((ViewGroup) view).getChildAt(count), sLabel))
                return true;
        return false;
    }

    /** Waits until every device of a folder (-1: of all) has been polled since the given time. */
    protected static void waitForPoll(long lSince, int nFolder) throws InterruptedException {
        waitFor(() -> {
            for (int nGroup = Math.max(nFolder, 0); nGroup < (nFolder < 0 ? data().GetFolderData().size() : nFolder + 1); nGroup++)
                for (int count = 0; count < data().GetDataSize(nGroup); count++) {
                    java.util.Date dLast = data().GetAdditionalData(nGroup).get(count).m_dLastUpdate;
                    if (dLast == null || dLast.getTime() < lSince)
                        return false;
                }
            return true;
        });
    }

    /** The update button of the main screen, then its refresh and the database sync that ends it. */
    protected static void updateAll(MainActivity main) throws InterruptedException {
        long lSince = System.currentTimeMillis();
        main.findViewById(R.id.button_update).performClick();
        waitForPoll(lSince, -1);
        finishUpdate();
    }

    protected static void finishUpdate() throws InterruptedException {
        tick();
        waitFor(() -> !data().IsUpdating() && !latestDialog().isShowing());
    }

    /** The resource that an image view shows. */
    protected static int image(View row, int nId) {
        return shadowOf(((android.widget.ImageView) row.findViewById(nId)).getDrawable()).getCreatedFromResId();
    }

    protected static AlertDialog latestDialog() {
        settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void click(Dialog dialog, int nButton) {
        ((AlertDialog) dialog).getButton(nButton).performClick();
        settle();
    }

    protected static void chooseItem(AlertDialog dialog, int nItem) {
        shadowOf(dialog).clickOnItem(nItem);
        settle();
    }

    protected static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    // -- the device list --------------------------------------------------------------------------

    protected static ExpandableListView list(MainActivity main) {
        return main.getExpandableListView();
    }

    protected static void expand(MainActivity main, int nGroup) {
        list(main).expandGroup(nGroup);
        settle();
    }

    /** The row views of a folder's devices as the list shows them, top first. */
    protected static List<View> rows(MainActivity main, int nGroup) {
        ExpandableListView list = list(main);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        List<View> rows = new ArrayList<>();
        for (int count = 0; count < list.getChildCount(); count++) {
            long lPacked = list.getExpandableListPosition(list.getFirstVisiblePosition() + count);
            if (ExpandableListView.getPackedPositionType(lPacked) == ExpandableListView.PACKED_POSITION_TYPE_CHILD
                    && ExpandableListView.getPackedPositionGroup(lPacked) == nGroup)
                rows.add(list.getChildAt(count));
        }
        return rows;
    }

    protected static List<String> titles(MainActivity main, int nGroup) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(main, nGroup))
            titles.add(text(row, R.id.title));
        return titles;
    }

    protected static String text(View parent, int nId) {
        return ((TextView) parent.findViewById(nId)).getText().toString();
    }

    /** A long press on a device row of the list, as the list reports it. */
    protected static void longPressRow(MainActivity main, int nGroup, int nRow) {
        ExpandableListView list = list(main);
        rows(main, nGroup);
        int nFlat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(nGroup, nRow));
        View row = list.getChildAt(nFlat - list.getFirstVisiblePosition());
        list.getOnItemLongClickListener().onItemLongClick(list, row, nFlat, list.getItemIdAtPosition(nFlat));
        settle();
    }

    protected static void clickRow(MainActivity main, int nGroup, int nRow) {
        ExpandableListView list = list(main);
        rows(main, nGroup);
        int nFlat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(nGroup, nRow));
        list.performItemClick(list.getChildAt(nFlat - list.getFirstVisiblePosition()), nFlat, list.getItemIdAtPosition(nFlat));
        settle();
    }

    /** Group rows carry the folder settings button. */
    protected static void openFolderMenu(MainActivity main, int nGroup) {
        ExpandableListView list = list(main);
        rows(main, nGroup);
        int nFlat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(nGroup));
        ((ViewGroup) list.getChildAt(nFlat - list.getFirstVisiblePosition())).findViewById(R.id.button_folder_settings).performClick();
        settle();
    }

    /** Puts a device straight into the database, as an earlier run of the app would have left it. */
    protected static void storeDevice(int nFolder, String sAlias, String sHost, int nPort) {
        ICatchStructDVRCore core = new ICatchStructDVRCore();
        core.m_sAlias = sAlias;
        core.m_sHost = sHost;
        core.m_nPort = nPort;
        try (ICatchDBProvider db = new ICatchDBProvider(RuntimeEnvironment.getApplication())) {
            db.insertARowOfZenvoRix(nFolder, core, new ICatchStructDVREvent(), new ICatchStructDVRAdditional());
        }
    }

    protected static long storeFolder(String sName) {
        try (ICatchDBProvider db = new ICatchDBProvider(RuntimeEnvironment.getApplication())) {
            return db.insertARowOfFolder(sName);
        }
    }

    // -- DVR stand-ins ----------------------------------------------------------------------------

    /** A stand-in DVR on a free loopback port, its state copied from the sample and then changed. */
    protected DvrStandIn startDvr(Consumer<Properties> change) throws IOException {
        Path folder = Files.createTempDirectory("dvr");
        File[] sample = Paths.get("stubs/dvr/sample").toFile().listFiles();
        for (File file : sample)
            Files.copy(file.toPath(), folder.resolve(file.getName()));
        DvrStandIn dvr = new DvrStandIn(0, folder);
        Properties state = dvr.load();
        change.accept(state);
        dvr.save(state);
        m_dvrs.put(dvr, folder);
        return dvr;
    }

    /** Changes one of a stand-in DVR's configuration files, as its owner would on the recorder. */
    protected void changeFile(DvrStandIn dvr, String sName, String sOld, String sNew) throws IOException {
        Path file = m_dvrs.get(dvr).resolve(sName);
        String sText = new String(Files.readAllBytes(file), java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(sOld, sText.contains(sOld));
        Files.write(file, sText.replace(sOld, sNew).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    protected DvrStandIn startDvr() throws IOException {
        return startDvr(state -> { });
    }

    /** Polls a stand-in DVR from the main screen, then opens its detail and its settings. */
    protected DvrSettingsActivity openSettings(DvrStandIn dvr) throws Exception {
        storeDevice(0, "Gate", "127.0.0.1", dvr.getPort());
        MainActivity main = startMain();
        expand(main, 0);
        updateAll(main);
        return settingsOfFirstRow(main);
    }

    protected DvrSettingsActivity settingsOfFirstRow(MainActivity main) {
        clickRow(main, 0, 0);
        DvrDetailActivity detail = follow(main, DvrDetailActivity.class);
        press(detail, R.string.settings);
        return follow(detail, DvrSettingsActivity.class);
    }

    /** Hands a response reader a body whose reads fail after its first line, and expects the error back. */
    protected static void assertReadErrorEndsTheResponse(Object task) throws Exception {
        InputStream failing = new InputStream() {
            private final byte[] m_first = "<?xml version='1.0' ?>\n".getBytes();
            private int m_nNext = 0, m_nFailures = 0;
            @Override
            public int read() throws IOException {
                if (m_nNext < m_first.length)
                    return m_first[m_nNext++];
                assertTrue(task.getClass().getSimpleName() + " read again after a read error", ++m_nFailures < 10);
                throw new java.net.SocketTimeoutException("Read timed out");
            }
        };
        Method reader = task.getClass().getDeclaredMethod("GetResponseInString", InputStream.class);
        reader.setAccessible(true);
        try {
            reader.invoke(task, failing);
            fail(task.getClass().getSimpleName() + " took a read error for the end of the response");
        } catch (InvocationTargetException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IOException);
        }
    }

    /** Whether a screen's periodic refresh is still posted. */
    protected static boolean refreshPosted(android.app.Activity activity) throws Exception {
        Field handler = activity.getClass().getDeclaredField("m_handler");
        Field runnable = activity.getClass().getDeclaredField("runnable");
        handler.setAccessible(true);
        runnable.setAccessible(true);
        return ((android.os.Handler) handler.get(activity)).hasCallbacks((Runnable) runnable.get(activity));
    }

    /** A port on this machine where nothing answers. */
    protected static int closedPort() throws IOException {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
