/*
 * Tests MainActivity under Robolectric by driving the WebView client it installs. Each test first
 * calls arrancar, which registers the fake audio provider and then builds the activity. The test
 * then feeds the client start or new intents, HTTP auth requests and resource requests, and checks
 * the results. BaseDeClaves makes WebViewDatabase keep login pairs in a static map that the tests
 * read. The handler built by pedirClave records its outcome in usado and cancelado. pedir reads
 * the intercepted response's header and body.
 */
package com.velridex.losmascantados;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.BaseDeClaves.class)
public class MainActivityTest {
    private static final String SITIO = "https://www.sitio.example";
    private static final String AUDIO = "content://com.otra.app.audio/";
    private static final String RUTA = SITIO + "/heman/compartido-del-telefono";

    // El WebViewDatabase de Robolectric no guarda nada: este guarda los pares en un mapa.
    @Implements(WebViewDatabase.class)
    public static class BaseDeClaves {
        /**
         * Keyed by host and realm joined with no separator, so host "sitio" with realm "reino" is
         * stored under "sitioreino".
         */
        static final Map<String, String[]> pares = new HashMap<>();

        @Implementation
        protected static WebViewDatabase getInstance(Context context) {
            // Each call makes a new object, but all of them share the static map, so a pair saved
            // through one instance is read back through another.
            return new WebViewDatabase() {
                @Override public void setHttpAuthUsernamePassword(String h, String r, String u, String p) { pares.put(h + r, new String[]{ u, p }); }
                @Override public String[] getHttpAuthUsernamePassword(String h, String r) { return pares.get(h + r); }
                // Form data and plain passwords are not kept: their queries report none, and their
                // clears do nothing.
                @Override public boolean hasUsernamePassword() { return false; }
                @Override public void clearUsernamePassword() { }
                @Override public boolean hasHttpAuthUsernamePassword() { return !pares.isEmpty(); }
                @Override public void clearHttpAuthUsernamePassword() { pares.clear(); }
                @Override public boolean hasFormData() { return false; }
                @Override public void clearFormData() { }
            };
        }
    }

    // Proveedor de otra app: da tipo y nombre a los nombres con extensión; sus bytes los registra
    // compartir().
    public static class ProveedorDeAudio extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * A path with a dot, such as /canción.mp3, has type audio/mpeg. /sin-nombre has no type,
         * so the intent's own type is what remains.
         */
        @Override public String getType(Uri uri) { return uri.getPath().contains(".") ? "audio/mpeg" : null; }
        @Override public Cursor query(Uri uri, String[] columnas, String s, String[] a, String o) {
            // addRow needs one value per column, so this expects a one-column projection. With no
            // type the cursor stays empty, which is how a share ends up with no name.
            MatrixCursor cursor = new MatrixCursor(columnas);
            if (getType(uri) != null) cursor.addRow(new Object[]{ uri.getLastPathSegment() });
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private ActivityController<MainActivity> actividad;
    private WebView webView;
    // Lo que MainActivity hizo con la última petición de autenticación.
    private String[] usado;
    /**
     * Set only by the handler's cancel(). JUnit makes a new test instance per test, so it starts
     * false each time.
     */
    private boolean cancelado;

    private void arrancar(Intent intent) {
        // Registered before setup() runs create, start and resume, so the shared content URI in
        // the start intent can already be resolved.
        Robolectric.setupContentProvider(ProveedorDeAudio.class, "com.otra.app.audio");
        actividad = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // BridgeActivity makes the WebView the whole content view, so it is the content frame's
        // first child.
        webView = (WebView) ((ViewGroup) actividad.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Intent compartir(String uri, String bytes) {
        // With null no stream is registered, and the tests use this for a file that cannot be
        // opened.
        if (bytes != null) shadowOf(getApplication().getContentResolver())
                .registerInputStream(Uri.parse(uri), new ByteArrayInputStream(bytes.getBytes()));
        // The intent says audio/ogg, which appears in a response only when the provider gives no
        // type.
        return new Intent(Intent.ACTION_SEND).setType("audio/ogg").putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
    }

    // Una página pide una URL al cliente del WebView: da X-Nombre y el cuerpo de la respuesta.
    private String pedir(String url, int estado, String tipo) throws IOException {
        // The proxy answers every method with the Uri, so only getUrl yields a usable value.
        WebResourceRequest peticion = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{ WebResourceRequest.class }, (proxy, metodo, argumentos) -> Uri.parse(url));
        WebResourceResponse respuesta = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, peticion);
        // Null means the client left the request to the WebView. Status and type are then not
        // checked, which is why those callers pass 0 and null.
        if (respuesta == null) return null;
        assertEquals(estado, respuesta.getStatusCode());
        assertEquals(tipo, respuesta.getMimeType());
        assertEquals("no-store", respuesta.getResponseHeaders().get("Cache-Control"));
        // Joins the header and the body with a space. A name of "canci%C3%B3n.mp3" and a body of
        // "voz" give "canci%C3%B3n.mp3 voz". A missing header with an empty body gives "null ".
        return respuesta.getResponseHeaders().get("X-Nombre") + " " + new String(respuesta.getData().readAllBytes(), "UTF-8");
    }

    private void pedirClave(boolean usarGuardado) {
        // Host "sitio" and realm "reino" make the key "sitioreino" that the saved-pair assertions
        // read.
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, new HttpAuthHandler() {
            @Override public boolean useHttpAuthUsernamePassword() { return usarGuardado; }
            @Override public void proceed(String usuario, String clave) { usado = new String[]{ usuario, clave }; }
            @Override public void cancel() { cancelado = true; }
        }, "sitio", "reino");
    }

    private static void pulsar(int boton) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick();
        // The dialog delivers the click through a main-looper message, so idling runs the listener
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void arrancaDesdeElLanzadorYCargaElSitio() {
        arrancar(getApplication().getPackageManager().getLaunchIntentForPackage("com.velridex.losmascantados"));
        assertEquals(SITIO, shadowOf(webView).getLastLoadedUrl());
        // Fails while the stub's plain BridgeWebViewClient is installed, since that class has no
        // enclosing class.
        assertEquals(MainActivity.class, shadowOf(webView).getWebViewClient().getClass().getEnclosingClass());
        assertEquals(MainActivity.class.getName(), getApplication().getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_SEND).setType("audio/mpeg"), 0).activityInfo.name);
    }

    // "Entrar" guarda el par y sigue con él; después se usa al momento si el manejador lo permite,
    // y si no, se pregunta de nuevo y "Cancelar" cancela.
    @Test
    public void entrarGuardaElParQueSoloSeUsaSiElManejadorLoPermite() {
        arrancar(null);
        pedirClave(true);
        // The dialog's view holds the user field first and the password field second.
        LinearLayout campos = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) campos.getChildAt(0)).setText("  ana ");
        ((EditText) campos.getChildAt(1)).setText(" clave 1 ");
        pulsar(AlertDialog.BUTTON_POSITIVE);
        // The user is trimmed, so "  ana " becomes "ana", but the password keeps its spaces.
        assertArrayEquals(new String[]{ "ana", " clave 1 " }, usado);
        assertArrayEquals(usado, BaseDeClaves.pares.get("sitioreino"));

        usado = null;
        pedirClave(true);
        assertArrayEquals(new String[]{ "ana", " clave 1 " }, usado);
        // No new dialog was shown, so the latest one is still the first, already dismissed dialog.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        usado = null;
        pedirClave(false);
        pulsar(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(cancelado);
        assertNull(usado);
    }

    // Un audio compartido al arrancar recarga la web, que lo recibe; uno que llega con la app en
    // marcha lo reemplaza, y sin tipo ni nombre del proveedor quedan el del intent y "audio". Otro
    // sitio que pida la misma ruta no lo recibe.
    @Test
    public void compartirRecargaLaWebYLeEntregaElAudio() throws IOException {
        arrancar(compartir(AUDIO + "canción.mp3", "voz"));
        // The share at start reloads /heman with a numeric compartido parameter, for example
        // /heman?compartido=42.
        assertTrue(shadowOf(webView).getLastLoadedUrl().matches(SITIO + "/heman\\?compartido=\\d+"));
        // X-Nombre carries the name URL-encoded, so "canción.mp3" arrives as "canci%C3%B3n.mp3".
        assertEquals("canci%C3%B3n.mp3 voz", pedir(RUTA, 200, "audio/mpeg"));
        assertNull(pedir("https://otro.example/heman/compartido-del-telefono", 0, null));

        actividad.newIntent(compartir(AUDIO + "sin-nombre", "otra voz"));
        // This provider gives no type and no name, so the response carries the intent's audio/ogg
        // and the name "audio".
        assertEquals("audio otra voz", pedir(RUTA, 200, "audio/ogg"));
    }

    // Se ignoran otras acciones, file:// y los proveedores de la app; sin archivo o si no se
    // abre, 404 vacío. Las demás rutas siguen al cliente del puente.
    @Test
    public void sinArchivoQueEntregarDa404() throws IOException {
        // Registers an authority that belongs to this app, so that a share from the app's own
        // provider is ignored.
        shadowOf(getApplication().getPackageManager()).addProviderIfNotPresent(
                new ComponentName("com.velridex.losmascantados", "Archivos")).authority = "com.velridex.losmascantados.archivos";
        // ACTION_VIEW is not a share, so even this readable audio is ignored.
        arrancar(compartir(AUDIO + "canción.mp3", "voz").setAction(Intent.ACTION_VIEW));
        actividad.newIntent(compartir("file://com.otra.app.audio/canción.mp3", null));
        actividad.newIntent(compartir("content://com.velridex.losmascantados.archivos/canción.mp3", null));
        // None of the three intents caused a reload, so the last URL is still the site root.
        assertEquals(SITIO, shadowOf(webView).getLastLoadedUrl());
        assertEquals("null ", pedir(RUTA, 404, "text/plain"));
        // Other paths go to the bridge client, which here intercepts nothing.
        assertNull(pedir(SITIO + "/heman", 0, null));

        // No bytes are registered for roto.mp3, so opening it fails and the response is the empty
        // 404.
        actividad.newIntent(compartir(AUDIO + "roto.mp3", null));
        assertEquals("null ", pedir(RUTA, 404, "text/plain"));
    }
}
