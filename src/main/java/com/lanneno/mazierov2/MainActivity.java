/*
 * Remote-controls a machine over Wi-Fi by joining a network named from ssid plus a user-chosen
 * number and exchanging comma-separated UDP text packets with the board at Address. Touches on six
 * motion buttons and one safety button set 0/1 flags, and each change is sent at once by a new
 * Connection thread. After a successful connection a 20 ms Handler loop re-sends the same state
 * about every 220 ms. Replies return through mHandler to atualizaRecebePlaca, which sets
 * libera_seguranca and emergencia and resets falhas; the loop closes the activity once falhas
 * passes 20. The loop runs only between checkResult's success and sair or onPause, which also drop
 * and forget the machine's network.
 */
package com.lanneno.mazierov2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.thanosfisherman.wifiutils.WifiUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    LocationManager manager;
    WifiManager wifiManager;
    /**
     * Number appended to ssid to name the machine's network; for example 2005 gives "MAQUINA2005".
     * 2000 is the stored default and the dialog's floor, and the connect button treats it as "no
     * number chosen yet" and opens alertaConectar instead of connecting.
     */
    int valor_conectar;
    SharedPreferences sharedPreferences;
    String password = "YOUR_WIFI_PASSWORD";
    String ssid = "MAQUINA";
    /**
     * Destination of every Connection; the reply is accepted only if it comes from this same
     * address.
     */
    String Address = "192.168.4.1";
    TextView txterro;
    /**
     * Tick counter for runnable; the packet is sent and the counter reset only when it passes 10.
     */
    int ciclostimer = 0;
    /**
     * Set by atualizaRecebePlaca when the board reports 0 in its third field; runnable reads it
     * only on send ticks to show or hide txterro.
     */
    boolean emergencia = false;

    Button bt_conectar;
    Button bt_sobe, bt_desce;
    Button bt_avanca_car, bt_recuo_car;
    Button bt_avanca_desc, bt_recuo_desc;
    Button btseguranca, bt_sair;

    /**
     * Command flags, each 0 or 1, copied into the packet by montaPacote in the order they are
     * declared here.
     */
    int sobe = 0, desce = 0;
    int avanca_car = 0, recuo_car = 0;
    int avanca_desc = 0, recuo_desc = 0;
    /**
     * Safety field of the packet; only the safety button's ACTION_DOWN changes it, so its value
     * persists into every later packet, including those from the loop.
     */
    int seguranca = 0;
    /**
     * Set by sair before finish so the onPause that follows does not repeat the teardown sair has
     * already done.
     */
    boolean encerrei = false;

    // contador de falhas de comunicação; zerado a cada resposta da placa
    int falhas = 0;

    private Handler handler = new Handler();
    /**
     * Ticks every 20 ms and sends every 11th tick, roughly every 220 ms. The first send comes on
     * tick 12, because ciclostimer starts at 0 and resets to 1.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(ciclostimer>10) {
                if (emergencia) {
                    txterro.setText("ERRO SEGURANÇA");
                    txterro.setVisibility(View.VISIBLE);
                } else {
                    txterro.setVisibility(View.INVISIBLE);
                }
                // The packet is built on each send tick from the current flags, so the board keeps
                // receiving the latest state even when no button changes.
                new Connection(montaPacote(), Address).start();
                ciclostimer = 1;
            } else {
                ciclostimer++;
            }

            // falhas is reset only by a reply, so this counts failed exchanges since the last one;
            // with loop sends alone, 21 failures take about 21 × 220 ms ≈ 4.6 s.
            if (falhas > 20) {
                Toast.makeText(MainActivity.this, "ENCERRADO POR ERRO DE COMUNICAÇÃO!", Toast.LENGTH_LONG).show();
                finish();
            }
            handler.postDelayed(this, 20);
        }
    };

    /**
     * Becomes true only when a reply reports 1 while seguranca is 1, and false when a reply
     * reports 0; it decides whether the safety button sends 0 and unlocks the motion buttons.
     */
    boolean libera_seguranca = false;
    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener pressionado = (v, event) -> {
        switch (v.getId()) {
            case R.id.bt_seguranca:
                // Pressing the safety button clears all motion flags. Before the board has
                // confirmed, it sends seguranca = 1 and locks the motion buttons; after
                // confirmation it sends seguranca = 0.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    sobe = 0;
                    desce = 0;
                    avanca_car = 0;
                    recuo_car = 0;
                    avanca_desc = 0;
                    recuo_desc = 0;
                    if (libera_seguranca) {
                        seguranca = 0;
                    } else {
                        seguranca = 1;
                        bloqueiaBotoes();
                    }
                    btseguranca.setPressed(true);
                    new Connection(montaPacote(), Address).start();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Release unlocks the motion buttons only after the board has confirmed, so a
                    // release before the confirmation leaves them locked.
                    if (libera_seguranca) {
                        liberaBotoes();
                    }
                    sobe = 0;
                    desce = 0;
                    avanca_car = 0;
                    recuo_car = 0;
                    avanca_desc = 0;
                    recuo_desc = 0;
                    btseguranca.setPressed(false);
                    new Connection(montaPacote(), Address).start();
                    return true;
                }
            // Pressing a motion button sets its flag and clears all the others, so at most one
            // motion command is 1 in any packet. Release, or a gesture cancelled by the system,
            // clears only its own flag.
            case R.id.bt_sobe:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    sobe = 1;
                    desce = 0;
                    avanca_car = 0;
                    recuo_car = 0;
                    avanca_desc = 0;
                    recuo_desc = 0;
                    bt_sobe.setPressed(true);
                    new Connection(montaPacote(), Address).start();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    sobe = 0;
                    bt_sobe.setPressed(false);
                    new Connection(montaPacote(), Address).start();
                    return true;
                }
            case R.id.bt_desce:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    desce = 1;
                    sobe = 0;
                    avanca_car = 0;
                    avanca_desc = 0;
                    recuo_car = 0;
                    recuo_desc = 0;
                    bt_desce.setPressed(true);
                    new Connection(montaPacote(), Address).start();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    desce = 0;
                    bt_desce.setPressed(false);
                    new Connection(montaPacote(), Address).start();
                    return true;
                }
            case R.id.bt_avanco_car:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    avanca_car = 1;
                    recuo_car = 0;
                    desce = 0;
                    sobe = 0;
                    avanca_desc = 0;
                    recuo_desc = 0;
                    bt_avanca_car.setPressed(true);
                    new Connection(montaPacote(), Address).start();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    avanca_car = 0;
                    bt_avanca_car.setPressed(false);
                    new Connection(montaPacote(), Address).start();
                    return true;
                }
            case R.id.bt_recuo_car:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    recuo_car = 1;
                    avanca_car = 0;
                    desce = 0;
                    sobe = 0;
                    avanca_desc = 0;
                    recuo_desc = 0;
                    bt_recuo_car.setPressed(true);
                    new Connection(montaPacote(), Address).start();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    recuo_car = 0;
                    bt_recuo_car.setPressed(false);
                    new Connection(montaPacote(), Address).start();
                    return true;
                }
            case R.id.bt_avanco_des:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    avanca_desc = 1;
                    desce = 0;
                    sobe = 0;
                    avanca_car = 0;
                    recuo_car = 0;
                    recuo_desc = 0;
                    bt_avanca_desc.setPressed(true);
                    new Connection(montaPacote(), Address).start();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    avanca_desc = 0;
                    bt_avanca_desc.setPressed(false);
                    new Connection(montaPacote(), Address).start();
                    return true;
                }
            case R.id.bt_recuo_des:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    recuo_desc = 1;
                    avanca_desc = 0;
                    desce = 0;
                    sobe = 0;
                    avanca_car = 0;
                    recuo_car = 0;
                    bt_recuo_desc.setPressed(true);
                    new Connection(montaPacote(), Address).start();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    recuo_desc = 0;
                    bt_recuo_desc.setPressed(false);
                    new Connection(montaPacote(), Address).start();
                    return true;
                }
        }
        return false;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A screen timeout would pause the activity, and onPause stops the loop and drops the
        // machine's network.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        manager = (LocationManager) getSystemService(LOCATION_SERVICE);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        sharedPreferences = getSharedPreferences("prefs_maziero", MODE_PRIVATE);
        // The number saved by the dialog's start button survives restarts; 2000 is used when
        // nothing is stored yet.
        valor_conectar = sharedPreferences.getInt("valor_conectar", 2000);

        txterro = findViewById(R.id.text_erro);

        bt_conectar = findViewById(R.id.bt_conectar);
        bt_conectar.setOnClickListener(v -> {
            if (valor_conectar > 2000) {
                WifiUtils.withContext(getApplicationContext())
                        .connectWith(ssid + valor_conectar, password)
                        .setTimeout(10000)
                        .onConnectionResult(this::checkResult)
                        .start();
                Toast.makeText(this, "CONECTANDO...", Toast.LENGTH_LONG).show();
            } else {
                alertaConectar();
            }
        });
        // Only the stored value is reset. valor_conectar in memory keeps its number until the next
        // onCreate reads the preference again.
        bt_conectar.setOnLongClickListener(v -> {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("valor_conectar", 2000);
            editor.apply();
            return true;
        });

        bt_sobe = findViewById(R.id.bt_sobe);
        bt_sobe.setOnTouchListener(pressionado);

        bt_desce = findViewById(R.id.bt_desce);
        bt_desce.setOnTouchListener(pressionado);

        bt_avanca_car = findViewById(R.id.bt_avanco_car);
        bt_avanca_car.setOnTouchListener(pressionado);

        bt_recuo_car = findViewById(R.id.bt_recuo_car);
        bt_recuo_car.setOnTouchListener(pressionado);

        bt_avanca_desc = findViewById(R.id.bt_avanco_des);
        bt_avanca_desc.setOnTouchListener(pressionado);

        bt_recuo_desc = findViewById(R.id.bt_recuo_des);
        bt_recuo_desc.setOnTouchListener(pressionado);

        btseguranca = findViewById(R.id.bt_seguranca);
        btseguranca.setOnTouchListener(pressionado);


        // The listener's granted callback does nothing, and a refusal only shows a toast, so the
        // screen stays usable either way.
        TedPermission.with(MainActivity.this)
                .setPermissionListener(permissionlistener)
                .setDeniedMessage("Ao negar permissões, a aplicação não funcionará corretamente. Habilite nas configurações")
                .setPermissions(Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.CHANGE_WIFI_STATE,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                )
                .setGotoSettingButton(true)
                .check();



    }



    PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
        }

        @Override
        public void onPermissionDenied(List<String> deniedPermissions) {
            Toast.makeText(MainActivity.this, "Permissão negada\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
        }

    };
    /**
     * Only the six motion buttons are disabled and greyed; the safety button stays active so the
     * confirmation cycle can unlock them.
     */
    public void bloqueiaBotoes() {
        Button[] listabotoes = new Button[]{bt_sobe, bt_desce, bt_avanca_car, bt_recuo_car, bt_avanca_desc, bt_recuo_desc};
        for (Button botao : listabotoes) {
            alterabt(botao, false, R.drawable.bordadesligado);
        }
    }
    public void liberaBotoes() {
        Button[] listabotoes = new Button[]{bt_sobe, bt_desce, bt_avanca_car, bt_recuo_car, bt_avanca_desc, bt_recuo_desc};
        for (Button botao : listabotoes) {
            alterabt(botao, true, R.drawable.botao);
        }
    }
    // pacote: cabeçalho 30,40, estado de cada comando, segurança, 1 e terminador C
    public String montaPacote() {
        System.out.println("enviei: "+30 + "," + 40 + ","
                + sobe + "," + desce + "," + avanca_car + "," + recuo_car + "," + avanca_desc + "," + recuo_desc + "," + seguranca + "," + 1
                + "," + "C");
        return 30 + "," + 40 + "," + sobe + "," + desce + "," + avanca_car + "," + recuo_car + "," + avanca_desc + "," + recuo_desc + "," + seguranca + "," + 1
                + "," + "C";
    }

    /**
     * Stops the loop first so no new packets go out. It disconnects only while the device is
     * actually on this machine's network, then sets encerrei before finish so onPause skips the
     * same work.
     */
    public void sair(View v) {
        handler.removeCallbacks(runnable);
        if (retornaSsid(ssid + valor_conectar)) {
            removeDesconecta();
        }
        encerrei = true;
        finish();
    }

    /**
     * Called by WifiUtils with the outcome of the connect attempt started by the connect button or
     * the dialog, after at most its 10 s timeout.
     */
    private void checkResult(boolean isSuccess) {
        System.out.println("check result");
        if (isSuccess) {
            Toast.makeText(this, "CONECTADO!", Toast.LENGTH_SHORT).show();
            alteraTv(bt_conectar, "CONECTADO", R.drawable.bordaligado);
            // The send loop starts only after a successful connection, with a delay of 1 s. A loop
            // already running from an earlier connection is stopped first, so only one runs.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 1000);
        } else {
            Toast.makeText(this, "ERRO AO CONECTAR!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Non-cancelable picker for valor_conectar. The start button saves the number to the
     * preferences, then connects to ssid plus that number.
     */
    public void alertaConectar() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        View mylayout = LayoutInflater.from(this).inflate(R.layout.layout_conectar, null);
        dialog.setContentView(mylayout);

        final TextView text_valor = mylayout.findViewById(R.id.text_aditivo_valor);

        text_valor.setText(String.valueOf(valor_conectar));


        dialog.findViewById(R.id.bt_aditivo_mais).setOnClickListener(v -> {
            // Each press reads the number back from the text view, so the field and the display
            // stay equal; three presses from 2000 give 2003.
            valor_conectar = Integer.parseInt(text_valor.getText().toString());
            valor_conectar++;
            text_valor.setText(String.valueOf(valor_conectar));
        });

        dialog.findViewById(R.id.bt_aditivo_menos).setOnClickListener(v -> {
            valor_conectar = Integer.parseInt(text_valor.getText().toString());
            valor_conectar--;
            // The minus button never goes below 2000, the value the connect button treats as
            // unset.
            if (valor_conectar < 2000) {
                valor_conectar = 2000;
            }
            text_valor.setText(String.valueOf(valor_conectar));
        });

        // Cancel does not restore valor_conectar; numbers changed with plus or minus stay in
        // memory but are not saved.
        dialog.findViewById(R.id.bt_aditivo_cancelar).setOnClickListener(v -> dialog.cancel());

        dialog.findViewById(R.id.bt_aditivo_iniciar).setOnClickListener(v -> {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("valor_conectar", valor_conectar);
            editor.apply();
            WifiUtils.withContext(getApplicationContext())
                    .connectWith(ssid + valor_conectar, password)
                    .setTimeout(10000)
                    .onConnectionResult(this::checkResult)
                    .start();
            Toast.makeText(this, "CONECTANDO...", Toast.LENGTH_LONG).show();
            dialog.cancel();
        });
        dialog.show();
    }

    /**
     * Offered from onResume whenever the GPS provider is off; the positive button opens the system
     * location settings.
     */
    public void showGpsDisabledDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("HABILITAR GPS");
        dialog.setMessage("Habilite o GPS para utilizar a aplicação");
        dialog.setNegativeButton("CANCELAR", (dialogInterface, which) -> dialogInterface.cancel());
        dialog.setPositiveButton("HABILITAR", (dialogInterface, which) -> {
            dialogInterface.cancel();
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        });
        AlertDialog d = dialog.create();
        d.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showGpsDisabledDialog();
        }
        // Runs on every resume, so the motion buttons always start locked and stay so until the
        // safety button cycle unlocks them.
        bloqueiaBotoes();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen without sair stops the loop and drops the machine's network, so
        // returning needs a new connect.
        if (!encerrei) {
            handler.removeCallbacks(runnable);
            if (retornaSsid(ssid + valor_conectar)) {
                removeDesconecta();
            }
        }
    }

    /**
     * Disconnects, then deletes every saved configuration whose SSID matches. Saved SSIDs are
     * compared with surrounding double quotes, the form WifiConfiguration uses for text network
     * names.
     */
    public void removeDesconecta() {
        wifiManager.disconnect();
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration rede : list) {
            if (rede.SSID != null && rede.SSID.equals("\"" + ssid + valor_conectar + "\"")) {
                wifiManager.removeNetwork(rede.networkId);
            }
        }
    }

    /**
     * True only when the current Wi-Fi SSID, also reported in quotes, equals the given name and
     * the active network is connected. A missing connection info, SSID or active network raises
     * NullPointerException, which is caught and reported as false.
     */
    public boolean retornaSsid(String rede) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        try {
            return wifiManager.getConnectionInfo().getSSID().equals("\"" + rede + "\"") && connectivityManager.getActiveNetworkInfo().isConnected();
        } catch (NullPointerException e) {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        Toast.makeText(MainActivity.this, "PRESSIONE 'SAIR' PARA ENCERRAR!", Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String data = (String) msg.obj;
            atualizaRecebePlaca(data);

        }
    };
    // resposta da placa: 50,60,<estado da segurança>,...
    public void atualizaRecebePlaca(String dado){
        falhas = 0;
        String[] separa;
        if (dado != null) {
            System.out.println("recebi: "+dado);
            try {
                separa = dado.split(",");
                if (separa[0].equals("50") && separa[1].equals("60")) {
                    if (!libera_seguranca && seguranca == 1 && separa[2].equals("1")) {
                        libera_seguranca = true;
                    }
                    if (libera_seguranca && separa[2].equals("0")) {
                        libera_seguranca = false;
                        bloqueiaBotoes();
                    }
                    if (separa[2].equals("0")) {
                        emergencia = true;
                    } else {
                        emergencia = false;
                    }
                }
            } catch (Exception n) {
                System.out.println(n.getMessage());
            }
        }
    }




    /**
     * One instance per packet: it sends pacote, then waits for a single reply and passes it to
     * mHandler.
     */
    public class Connection extends Thread {

        DatagramSocket smart_socket;
        DatagramPacket receivePacket,send_packet;
        DatagramSocket placa_socket;
        /**
         * The packet is sent from local port 5554 to port 5554 on the board, and the reply is
         * awaited on local port 6554.
         */
        int portasmart = 5554, portaplaca = 6554;
        String pacote, serverAddress;
        InetAddress IPAddress;

        public Connection(String pacote, String serverAddress) {
            this.pacote = pacote;
            this.serverAddress = serverAddress;
        }

        /**
         * Started as a thread of its own, so the send and the wait of up to 500 ms for the reply
         * stay off the UI thread. Any failure, including a receive timeout, adds one to falhas.
         */
        public void run() {

            try {
                smart_socket = new DatagramSocket(portasmart);
                IPAddress = InetAddress.getByName(serverAddress);
                smart_socket.setReuseAddress(true);

                byte[] send_data = pacote.getBytes();
                // Using pacote.length() as the byte count holds only while the packet stays ASCII,
                // as montaPacote builds it.
                send_packet = new DatagramPacket(send_data, pacote.length(), IPAddress, portasmart);
                smart_socket.send(send_packet);
                smart_socket.close();

                // Replies longer than 16 bytes are cut to 16 by DatagramPacket; the string built
                // later covers the whole buffer, not just the received length.
                byte[] receiveData = new byte[16];
                receivePacket = new DatagramPacket(receiveData, receiveData.length);
                // A new socket is bound to 6554 for every exchange and closed afterwards, so each
                // reply must arrive within this window. An exchange that starts while another still
                // holds 6554 fails here, after its send, and counts in falhas.
                placa_socket = new DatagramSocket(portaplaca);
                placa_socket.setSoTimeout(500);
                placa_socket.receive(receivePacket);
                // Replies from any address other than the board's are dropped and do not reset
                // falhas.
                if (IPAddress.equals(receivePacket.getAddress())) {
                    // The message code 1 is not checked by handleMessage; only the string in obj
                    // is used.
                    mHandler.sendMessage(mHandler.obtainMessage(1, new String(receivePacket.getData())));
                }
                placa_socket.close();
            } catch (Exception e) {
                // Closes whichever sockets were opened before the failure, so their ports are not
                // left bound by this thread.
                try {
                    if (smart_socket != null) {
                        smart_socket.close();
                    }
                    if (placa_socket != null) {
                        placa_socket.close();
                    }
                } catch (Exception r) {
                    r.printStackTrace();
                }
                falhas++;
                e.printStackTrace();
            }
        }
    }

    /**
     * Both helpers post their changes to the UI thread, so they can be called from any thread.
     */
    public void alteraTv(Button bt, String text, int resource) {
        runOnUiThread(() -> {
            bt.setText(text);
            bt.setBackgroundResource(resource);
        });
    }

    /**
     * Sets the enabled state and the background together, so a locked button also looks locked.
     */
    public void alterabt(Button bt, boolean estado, int resource) {
        runOnUiThread(() -> {
            bt.setEnabled(estado);
            bt.setBackgroundResource(resource);
        });
    }

}
