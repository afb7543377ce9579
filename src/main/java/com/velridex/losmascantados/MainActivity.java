/*
 * Android activity on Capacitor's bridge that takes audio shared from another app and passes it to
 * the site inside the WebView. recibir stores the shared Uri with its MIME type and display name,
 * then reloads the site page with a marker parameter. The page then requests a fixed path, which
 * the custom WebViewClient intercepts and answers by streaming that content. The same client
 * answers HTTP authentication, reusing stored credentials when the handler allows it and otherwise
 * asking through a dialog. The volatile fields are written on the main thread and read on the
 * WebView's request thread.
 */
package com.velridex.losmascantados;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BridgeActivity {
    private static final String SITIO = "https://www.sitio.example";
    // Ruta que la web pide para recibir el archivo compartido desde el teléfono.
    private static final String RUTA_COMPARTIDO = "/heman/compartido-del-telefono";

    /**
     * Null until something is shared, and replaced by each later share; the type and name start
     * with fallback values.
     */
    private volatile Uri compartido;
    private volatile String tipoCompartido = "audio/*";
    private volatile String nombreCompartido = "audio";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subclassing BridgeWebViewClient keeps Capacitor's own handling, which the overrides
        // reach through super.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                WebViewDatabase base = WebViewDatabase.getInstance(MainActivity.this);
                String[] guardado = base.getHttpAuthUsernamePassword(host, realm);
                // The handler reports stored credentials as unusable when the server has already
                // rejected them, so the dialog is shown instead of resending a bad saved password.
                if (guardado != null && guardado.length == 2 && handler.useHttpAuthUsernamePassword()) {
                    handler.proceed(guardado[0], guardado[1]);
                    return;
                }
                pedirClave(handler, host, realm, base);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // This runs off the UI thread, which is why the shared fields are volatile. Only
                // this path on the site itself gets the shared file, not another host's page.
                if (RUTA_COMPARTIDO.equals(request.getUrl().getPath())
                        && request.getUrl().toString().startsWith(SITIO + "/")) return archivoCompartido();
                return super.shouldInterceptRequest(view, request);
            }
        });

        // The launch intent is handled here and later intents in onNewIntent; the client is
        // already installed by this point.
        recibir(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        recibir(intent);
    }

    // Otra app manda audio ("Compartir" en Android). Se guarda la Uri con su tipo y
    // su nombre, y se avisa a la web cargándola de nuevo con una marca.
    private void recibir(Intent intent) {
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null || !esDeOtraApp(uri)) return;

        compartido = uri;
        String tipo = getContentResolver().getType(uri);
        if (tipo == null) {
            tipo = intent.getType() != null ? intent.getType() : "audio/*";
        }
        tipoCompartido = tipo;
        // Reset so a name from an earlier share is not kept when the lookup below fails or returns
        // nothing.
        nombreCompartido = "audio";
        try (Cursor cursor = getContentResolver().query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                nombreCompartido = cursor.getString(0);
            }
        } catch (Exception ignorado) {
            // El nombre es un detalle: no es motivo para no guardar la voz.
        }

        WebView webView = bridge.getWebView();
        // Posted to the WebView's thread. The millisecond value makes each URL different, so
        // sharing twice still reloads the page.
        webView.post(() -> webView.loadUrl(SITIO + "/heman?compartido=" + System.currentTimeMillis()));
    }

    // Solo se aceptan Uri content:// de proveedores que no pertenecen a esta app.
    private boolean esDeOtraApp(Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return false;
        String autoridad = uri.getAuthority();
        if (autoridad == null) return false;
        ProviderInfo proveedor = getPackageManager().resolveContentProvider(autoridad, 0);
        // An authority that resolves to no provider counts as another app's; only a provider owned
        // by this package is refused.
        return proveedor == null || !getPackageName().equals(proveedor.packageName);
    }

    private WebResourceResponse archivoCompartido() {
        Map<String, String> cabeceras = new HashMap<>();
        cabeceras.put("Cache-Control", "no-store");
        try {
            // Thrown so the single catch below produces the 404 when nothing has been shared yet.
            if (compartido == null) throw new IllegalStateException("nada compartido");
            InputStream stream = getContentResolver().openInputStream(compartido);
            // Percent-encoding lets names with spaces or non-ASCII letters fit in a header, so the
            // page must decode it.
            cabeceras.put("X-Nombre", Uri.encode(nombreCompartido));
            return new WebResourceResponse(tipoCompartido, null, 200, "OK", cabeceras, stream);
        } catch (Exception fracaso) {
            // The failure keeps the no-store header too, so the page can fetch again after a later
            // share.
            return new WebResourceResponse("text/plain", "utf-8", 404, "No encontrado",
                    cabeceras, new ByteArrayInputStream(new byte[0]));
        }
    }

    private void pedirClave(HttpAuthHandler handler, String host, String realm, WebViewDatabase base) {
        LinearLayout campos = new LinearLayout(this);
        campos.setOrientation(LinearLayout.VERTICAL);
        // 20 dp converted to pixels; at density 2.0 this gives 40 px at the sides and 20 px on
        // top.
        int espacio = (int) (20 * getResources().getDisplayMetrics().density);
        campos.setPadding(espacio, espacio / 2, espacio, 0);

        EditText usuario = new EditText(this);
        usuario.setHint("Usuario");
        usuario.setInputType(InputType.TYPE_CLASS_TEXT);
        EditText clave = new EditText(this);
        clave.setHint("Contraseña");
        clave.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        campos.addView(usuario);
        campos.addView(clave);

        new AlertDialog.Builder(this)
                .setTitle("Los Más Cantados")
                .setMessage("La app está en construcción. Escriba el usuario y la contraseña de acceso.")
                .setView(campos)
                .setCancelable(false)
                .setPositiveButton("Entrar", (dialogo, cual) -> {
                    // Only the user name is trimmed; spaces in the password are kept as typed.
                    String user = usuario.getText().toString().trim();
                    String pass = clave.getText().toString();
                    // Se guarda para las siguientes peticiones que pidan autenticación.
                    base.setHttpAuthUsernamePassword(host, realm, user, pass);
                    handler.proceed(user, pass);
                })
                .setNegativeButton("Cancelar", (dialogo, cual) -> handler.cancel())
                .show();
    }
}
