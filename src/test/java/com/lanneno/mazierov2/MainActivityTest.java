/*
 * Drives MainActivity under Robolectric, faking the Wi-Fi, location and permission services
 * through their shadows and keeping the machine number under valor_conectar in the prefs_maziero
 * preferences. Most tests that need a link go through connect(), which stores 2005, puts
 * MAQUINA2005 in the scan, points the activity at BOARD and taps CONECTAR. Tests that need replies
 * open a Board thread that sends safety answers to port 6554 over loopback. They then step the
 * main looper with idleUntil, whose settle joins every MainActivity.Connection thread after each
 * 20 ms tick, so each exchange finishes before the next tick.
 */
package com.lanneno.mazierov2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The six permissions granted before launch; with all of them granted the first launch in
     * permissionsGrantedOrDenied must raise neither a toast nor a dialog.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * The motion buttons in the order of their flags in the montaPacote packet: index i is field i
     * + 2, so bt_sobe sets the third field and bt_recuo_des the eighth.
     */
    private static final int[] MOTION = {R.id.bt_sobe, R.id.bt_desce, R.id.bt_avanco_car,
            R.id.bt_recuo_car, R.id.bt_avanco_des, R.id.bt_recuo_des};
    /** Where the board answers: by hand, -Dboard=<the board stand-in's address>; else this test plays it. */
    private static final String BOARD = System.getProperty("board", "127.0.0.1");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Scan results and the add-network failure set on this manager's shadow are what the
     * connection code meets in these tests, and its configured networks show what was joined or
     * dropped.
     */
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    @Test
    public void startShowsTheScreenKeptOn() {
        // setup() takes the activity through create, start and resume, so the checks see the
        // screen as first shown.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.INVISIBLE, activity.findViewById(R.id.text_erro).getVisibility());
        for (int id : new int[]{R.id.bt_conectar, R.id.bt_seguranca, R.id.bt_sair}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // Keep-screen-on lives in the window's layout params rather than in a view, so the test
        // masks that flag bit out of the attributes.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void permissionsGrantedOrDenied() {
        // With every permission granted this launch takes the granted path, so no toast and no
        // dialog may be there afterwards.
        shadowOf(app).grantPermissions(PERMISSIONS);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowToast.getLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Denying one permission and launching anew: the toast lists just that permission in
        // brackets, as a one-element List prints, the list the stub hands to onPermissionDenied.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Permissão negada\n[" + Manifest.permission.ACCESS_FINE_LOCATION + "]",
                ShadowToast.getTextOfLatestToast());
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(denied).getMessage().toString().startsWith("Ao negar permissões"));
        // The stub adds the positive button only when setGotoSettingButton(true) was called, so
        // its presence shows the activity asked for it.
        assertTrue(denied.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
    }

    @Test
    public void gpsOffAsksToEnableItAndEveryResumeLocksMotion() {
        // The GPS provider is turned off before launch so the activity meets it off at start.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("HABILITAR GPS", shadowOf(gps).getTitle().toString());
        gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() runs any posted work before the started intent is read, so the settings screen
        // must have been requested by then.
        shadowOf(getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        // After the GPS prompt the motion buttons are still disabled and drawn with
        // bordadesligado.
        assertLocked(activity, true);
    }

    @Test
    public void machineNumberDialogStoresTheNumberAndJoins() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // MAQUINA2001 must be in the scan, or the stub reports a failure instead of joining.
        inRange("MAQUINA2001");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // With no number stored, CONECTAR opens the number dialog instead of connecting.
        activity.findViewById(R.id.bt_conectar).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView valor = dialog.findViewById(R.id.text_aditivo_valor);
        // One minus shows 2000; plus, plus, minus then shows 2001, so each button steps the number
        // by one.
        dialog.findViewById(R.id.bt_aditivo_menos).performClick();
        assertEquals("2000", valor.getText().toString());
        dialog.findViewById(R.id.bt_aditivo_mais).performClick();
        dialog.findViewById(R.id.bt_aditivo_mais).performClick();
        dialog.findViewById(R.id.bt_aditivo_menos).performClick();
        assertEquals("2001", valor.getText().toString());
        // Cancel must close the dialog and leave valor_conectar unwritten.
        dialog.findViewById(R.id.bt_aditivo_cancelar).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(prefs().contains("valor_conectar"));

        activity.findViewById(R.id.bt_conectar).performClick();
        // INICIAR on a freshly opened dialog stores 2001 and starts joining MAQUINA2001.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_aditivo_iniciar).performClick();
        assertEquals(2001, prefs().getInt("valor_conectar", 0));
        assertEquals("CONECTANDO...", ShadowToast.getTextOfLatestToast());
        // The stub posts its result to the main looper, so CONECTADO! appears only once idle() has
        // run it.
        shadowOf(getMainLooper()).idle();
        // The SSID comes back quoted because the stub writes it into the WifiConfiguration with
        // quotes.
        assertEquals("\"MAQUINA2001\"", wifi.getConnectionInfo().getSSID());
        assertEquals("CONECTADO!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedNumberConnectsStraightAway() {
        MainActivity activity = connect().get();
        Button conectar = activity.findViewById(R.id.bt_conectar);

        // A stored number joins at the first tap, with no dialog; the joined state shows as
        // CONECTADO text over the bordaligado background.
        assertEquals("CONECTADO", conectar.getText().toString());
        assertEquals(R.drawable.bordaligado, shadowOf(conectar.getBackground()).getCreatedFromResId());
    }

    @Test
    public void connectFailsOutOfRangeOrOnTimeout() {
        // 2005 is stored but MAQUINA2005 is not in the scan yet, so the stub posts a failure at
        // once and idle() delivers it.
        prefs().edit().putInt("valor_conectar", 2005).commit();
        shadowOf(app).grantPermissions(PERMISSIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.bt_conectar).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("ERRO AO CONECTAR!", ShadowToast.getTextOfLatestToast());

        inRange("MAQUINA2005");
        // Now in range, but adding the network fails, so the stub's check never sees the SSID and
        // repeats every 500 ms until its deadline.
        shadowOf(wifi).setAddNetworkFailure();
        activity.findViewById(R.id.bt_conectar).performClick();
        // Checks fall at 0, 500, … ms; no failure by 9 s and one by 10 s means the activity's
        // timeout is above 9000 ms and at most 10000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals("CONECTANDO...", ShadowToast.getTextOfLatestToast());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("ERRO AO CONECTAR!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressForgetsTheNumber() {
        MainActivity activity = connect().get();

        // A long press writes 2000 rather than removing the key.
        activity.findViewById(R.id.bt_conectar).performLongClick();
        assertEquals(2000, prefs().getInt("valor_conectar", 0));
        ShadowDialog.reset();
        // ShadowDialog.reset() makes getLatestDialog refer only to dialogs opened from here on;
        // with 2000 stored, a fresh launch's CONECTAR opens the dialog as it does with nothing
        // stored.
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.bt_conectar).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sendLoopShowsSafetyErrorAndClosesWhenTheBoardIsSilent() throws Exception {
        // try-with-resources closes the socket and joins the Board thread even when an assertion
        // fails.
        try (Board board = new Board()) {
            MainActivity activity = connect().get();
            TextView erro = activity.findViewById(R.id.text_erro);

            board.answer("0");
            idleUntil(() -> erro.getVisibility() == View.VISIBLE);
            assertEquals("ERRO SEGURANÇA", erro.getText().toString());
            board.answer(null);
            // While the board is silent, falhas counts the missed exchanges; the test waits for it
            // to reach 5.
            idleUntil(() -> activity.falhas == 5);
            board.answer("1");
            // idleUntil returns without failing when its ticks run out, so the assertions after it
            // are what catch a condition that never held.
            idleUntil(() -> erro.getVisibility() == View.INVISIBLE);
            assertEquals(View.INVISIBLE, erro.getVisibility());
            // One answer with safety 1 hides the error and brings falhas back to 0.
            assertEquals(0, activity.falhas);

            board.answer(null);
            idleUntil(() -> activity.falhas == 20);
            // At 20 misses the activity is not yet finishing; it finishes later, with the
            // communication-error toast.
            assertFalse(activity.isFinishing());
            idleUntil(activity::isFinishing);
            assertEquals("ENCERRADO POR ERRO DE COMUNICAÇÃO!", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void safetyHandshakeReleasesAndWithdrawsTheMotionButtons() throws Exception {
        try (Board board = new Board()) {
            MainActivity activity = connect().get();
            View seguranca = activity.findViewById(R.id.bt_seguranca);

            board.answer("1");
            touch(seguranca, MotionEvent.ACTION_DOWN);
            // Holding the safety button puts 1 in the ninth field, while the motion buttons stay
            // locked.
            assertEquals("30,40,0,0,0,0,0,0,1,1,C", activity.montaPacote());
            assertLocked(activity, true);
            shadowOf(getMainLooper()).idle();
            touch(seguranca, MotionEvent.ACTION_UP);
            // Once the looper has run and the button is released, all six buttons are enabled with
            // the botao background.
            assertLocked(activity, false);

            board.answer("0");
            touch(seguranca, MotionEvent.ACTION_DOWN);
            // The second press builds the packet with 0 in that field, and after the board's 0 the
            // buttons lock again.
            assertEquals("30,40,0,0,0,0,0,0,0,1,C", activity.montaPacote());
            shadowOf(getMainLooper()).idle();
            assertLocked(activity, true);
            TextView erro = activity.findViewById(R.id.text_erro);
            idleUntil(() -> erro.getVisibility() == View.VISIBLE);
            assertEquals("ERRO SEGURANÇA", erro.getText().toString());
            // 300 ticks are 6 s of looper time; the activity must not finish, since the board
            // keeps answering despite the safety error.
            idleUntil(activity::isFinishing, 300);
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void motionButtonSendsItsFlagAlone() throws Exception {
        try (Board board = new Board()) {
            MainActivity activity = connect().get();
            board.answer("1");
            touch(activity.findViewById(R.id.bt_seguranca), MotionEvent.ACTION_DOWN);
            shadowOf(getMainLooper()).idle();
            touch(activity.findViewById(R.id.bt_seguranca), MotionEvent.ACTION_UP);

            for (int i = 0; i < MOTION.length; i++) {
                // The next button in the ring (bt_sobe after the last) is pressed first and never
                // released, yet only button i's flag appears, so the latest press clears the one
                // before it.
                touch(activity.findViewById(MOTION[(i + 1) % MOTION.length]), MotionEvent.ACTION_DOWN);
                touch(activity.findViewById(MOTION[i]), MotionEvent.ACTION_DOWN);
                String[] flags = {"0", "0", "0", "0", "0", "0"};
                flags[i] = "1";
                assertEquals("30,40," + String.join(",", flags) + ",1,1,C", activity.montaPacote());
                touch(activity.findViewById(MOTION[i]), MotionEvent.ACTION_UP);
                // Releasing button i zeroes every flag, although the other button was never
                // released.
                assertEquals("30,40,0,0,0,0,0,0,1,1,C", activity.montaPacote());
                // A gesture that the system cancels clears the flag as a release does.
                touch(activity.findViewById(MOTION[i]), MotionEvent.ACTION_DOWN);
                touch(activity.findViewById(MOTION[i]), MotionEvent.ACTION_CANCEL);
                assertEquals("30,40,0,0,0,0,0,0,1,1,C", activity.montaPacote());
            }

            // The press returns at once: the exchange waits for the silent board on a thread of its own.
            board.answer(null);
            // dispatchTouchEvent is called directly rather than through touch(), so no settle runs
            // before falhas is read.
            activity.findViewById(R.id.bt_sobe).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            assertEquals(0, activity.falhas);
            settle();
            // After settle joins the exchange thread, the silent board has cost exactly one
            // failure.
            assertEquals(1, activity.falhas);
        }
    }

    @Test
    public void exitDropsTheMachineNetworkAndCloses() {
        MainActivity activity = connect().get();

        activity.findViewById(R.id.bt_sair).performClick();
        // SAIR must leave no configured network, here removing the one MAQUINA2005 entry, and
        // finish the activity.
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheScreenDropsTheMachineNetwork() {
        ActivityController<MainActivity> controller = connect();

        // Pausing alone must drop the network while the activity keeps running.
        controller.pause();
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void backOnlyToasts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Back is taken over: it only toasts, and the activity does not finish.
        activity.onBackPressed();
        assertEquals("PRESSIONE 'SAIR' PARA ENCERRAR!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    /** Launches with machine 2005 stored and in range, and connects with CONECTAR. */
    private ActivityController<MainActivity> connect() {
        // commit() writes synchronously, so the number is stored before the activity is built.
        prefs().edit().putInt("valor_conectar", 2005).commit();
        shadowOf(app).grantPermissions(PERMISSIONS);
        inRange("MAQUINA2005");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Address is set after setup and before the tap, so the exchanges go to BOARD.
        controller.get().Address = BOARD;
        controller.get().findViewById(R.id.bt_conectar).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("CONECTADO!", ShadowToast.getTextOfLatestToast());
        // get(0) throws if the join added no network; the first entry must be the quoted
        // MAQUINA2005.
        assertEquals("\"MAQUINA2005\"", wifi.getConfiguredNetworks().get(0).SSID);
        return controller;
    }

    /** Runs the main looper tick by tick, each exchange ending before the next tick, until the condition holds, 30 s of the looper's clock at most. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        idleUntil(condition, 1500);
    }

    private static void idleUntil(BooleanSupplier condition, int ticks) throws InterruptedException {
        // The condition is tested before each tick, so one that already holds costs no looper
        // time.
        for (int tick = 0; tick < ticks && !condition.getAsBoolean(); tick++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            // A tick may start an exchange; settle waits for it so the next test of the condition
            // sees its result.
            settle();
        }
    }

    /** Waits until the exchanges that MainActivity has started with the board have ended. */
    private static void settle() throws InterruptedException {
        // getAllStackTraces lists only live threads, and join on a thread that has ended meanwhile
        // returns at once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof MainActivity.Connection) {
                thread.join();
            }
        }
    }

    private void inRange(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        // The scan then holds just this network, replacing any earlier results.
        shadowOf(wifi).setScanResults(Collections.singletonList(result));
    }

    private SharedPreferences prefs() {
        // The same file and key name the activity reads the stored number from and writes it to.
        return app.getSharedPreferences("prefs_maziero", Context.MODE_PRIVATE);
    }

    private static void touch(View view, int action) throws InterruptedException {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        // settle lets any exchange the touch started end before the caller asserts.
        settle();
    }

    private static void assertLocked(MainActivity activity, boolean locked) {
        for (int id : MOTION) {
            View button = activity.findViewById(id);
            assertEquals(!locked, button.isEnabled());
            // Locked means disabled and drawn with bordadesligado; unlocked means enabled with
            // botao.
            assertEquals(locked ? R.drawable.bordadesligado : R.drawable.botao,
                    shadowOf(button.getBackground()).getCreatedFromResId());
        }
    }

    /** Plays the board on this machine: every 10 ms it answers "50,60,<safety>,C" to port 6554, or is silent while safety is null. */
    private static class Board extends Thread implements AutoCloseable {
        /**
         * volatile so that run picks up a new answer on its next pass.
         */
        private volatile String safety;
        private final DatagramSocket socket = new DatagramSocket();

        Board() throws Exception {
            // Daemon, so a Board left running cannot keep the test JVM alive.
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try {
                while (!socket.isClosed()) {
                    String answer = safety;
                    // Replies go out only when the test plays the board on loopback; with another
                    // BOARD address this thread stays silent.
                    if (answer != null && BOARD.equals("127.0.0.1")) {
                        // For answer "1" the datagram reads "50,60,1,C".
                        byte[] reply = ("50,60," + answer + ",C").getBytes();
                        socket.send(new DatagramPacket(reply, reply.length, InetAddress.getLoopbackAddress(), 6554));
                    }
                    Thread.sleep(10);
                }
            } catch (Exception closed) {
                // the test is over
            }
        }

        /** Answers with this safety state from now on: no reply with the former one is sent after it returns. */
        void answer(String safety) throws InterruptedException {
            this.safety = safety;
            // 30 ms is three 10 ms passes, time enough for a send already begun with the old value
            // to go out.
            Thread.sleep(30);
        }

        @Override
        public void close() throws InterruptedException {
            // Closing the socket ends the loop, through isClosed or a failing send, and join then
            // waits for run to return.
            socket.close();
            join();
        }
    }
}
