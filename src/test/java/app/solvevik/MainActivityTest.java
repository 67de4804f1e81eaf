/*
 * Robolectric tests that start MainActivity, take the WebViewClient installed on the bridge's
 * WebView, and call it directly with URLs or page-finished events. The helper navega runs
 * shouldOverrideUrlLoading and then drains the main looper, and navegador collects whatever
 * external ACTION_VIEW intent that produced. The tests cover plugin and resource registration,
 * script injection on every page, how sign-in URLs are split between the external browser and an
 * in-app waiting page, and the case where no browser is installed.
 */
package app.solvevik;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

// Each test drives the app through the WebViewClient that Capacitor set on the bridge's WebView.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PaginaCompleta.class)
public class MainActivityTest {

    // Robolectric's WebView never reports a finished page; Capacitor calls its listeners only then.
    @Implements(WebView.class)
    public static class PaginaCompleta extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    private static final String BASE = "https://service.example";
    /**
     * These three fields are rebuilt by abre before every test, so no test sees another's activity
     * or client.
     */
    private MainActivity activity;
    private WebView web;
    private WebViewClient cliente;

    @Before
    public void abre() {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "131.0.6778.135";
        // The package is set before setupActivity so that it is already in place while the
        // activity is created.
        ShadowWebView.setCurrentWebViewPackage(webview);
        activity = Robolectric.setupActivity(MainActivity.class);
        web = activity.getBridge().getWebView();
        cliente = shadowOf(web).getWebViewClient();
    }

    private boolean navega(String url) {
        // True means the client cancelled the in-app load and handled the URL itself.
        boolean cancelada = cliente.shouldOverrideUrlLoading(web, url);
        // Draining the looper runs any posted loadUrl or startActivity before the caller asserts
        // on it.
        shadowOf(Looper.getMainLooper()).idle();
        return cancelada;
    }

    private String navegador() {
        // Each call consumes one recorded intent, so a second call without a new navigation
        // returns null.
        Intent it = shadowOf(activity).getNextStartedActivity();
        if (it == null) return null;
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        return it.getDataString();
    }

    @Test
    public void abreOSiteComOPluginERecursos() throws Exception {
        assertTrue(activity.getBridge().getPlugin("SolvevikNav").getInstance() instanceof SolvevikNavPlugin);
        assertEquals(BASE, shadowOf(web).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.app_name), activity.getTitle());
        // This checks every static field of each generated R class against the identifier that
        // resources resolve by name.
        for (Class<?> tipo : R.class.getClasses()) {
            for (Field f : tipo.getFields()) {
                // R style fields use underscores where resource names use dots, so the field A_B
                // is looked up as the style A.B.
                String nome = tipo == R.style.class ? f.getName().replace('_', '.') : f.getName();
                int id = activity.getResources().getIdentifier(nome, tipo.getSimpleName(), "app.solvevik");
                assertEquals(nome, f.getInt(null), id);
            }
        }
    }

    @Test
    public void injetaAPonteEmCadaPagina() throws Exception {
        String ponte = new String(activity.getAssets().open("public/ponte.js").readAllBytes(), UTF_8);
        for (String pagina : new String[] {BASE + "/painel", BASE + "/conta"}) {
            web.evaluateJavascript("", null); // apaga o último script avaliado
            cliente.onPageFinished(web, pagina);
            // Repeating this for two pages shows the script is evaluated verbatim after every
            // finished page, not just the first.
            assertEquals(ponte, shadowOf(web).getLastEvaluatedJavascript());
        }
    }

    @Test
    public void rotasDoNavegadorAbremForaDoApp() {
        // Both the mobile and the pc sign-in paths, on the bare host and on www, leave the app
        // with the URL unchanged.
        for (String url : new String[] {BASE + "/movel/entrar?x=1", "https://www.service.example/pc/entrar/2"}) {
            assertTrue(navega(url));
            assertEquals(url, navegador());
        }
    }

    @Test
    public void entradaComSessaoAbreAMesmaUrl() {
        CookieManager.getInstance().setCookie(BASE, "solvevik_sessao=abc");
        assertTrue(navega(BASE + "/conectar/tv"));
        assertEquals(BASE + "/conectar/tv", navegador());
        // With a session cookie present, the WebView stays on BASE instead of moving to a waiting
        // page.
        assertEquals(BASE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void entradaSemSessaoAbreCanalNoAparelho() throws Exception {
        // The waiting page carries h in the query and s in the fragment, and only h is passed on
        // to the browser.
        Pattern esperando = Pattern.compile(Pattern.quote(BASE) + "/movel/esperando\\?h=([0-9a-f]{64})#s=([0-9a-f]{64})");
        String anterior = null;
        for (String url : new String[] {BASE + "/entrar", "https://www.service.example/entrar/x"}) {
            assertTrue(navega(url));
            Matcher m = esperando.matcher(shadowOf(web).getLastLoadedUrl());
            assertTrue(m.matches());
            assertEquals(BASE + "/movel/entrar?h=" + m.group(1), navegador());
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(m.group(2).getBytes(UTF_8));
            // %064x keeps the leading zeros that BigInteger drops, so a digest that starts with a
            // zero byte still gives 64 digits.
            assertEquals(String.format("%064x", new BigInteger(1, hash)), m.group(1));
            // On the first pass this compares against null; on the second it requires a different
            // s for each sign-in.
            assertNotEquals(anterior, m.group(2));
            anterior = m.group(2);
        }
    }

    @Test
    public void outrasPaginasFicamNoWebView() {
        // /entrarx stays in the WebView, so the sign-in path is matched exactly rather than as a
        // prefix.
        for (String url : new String[] {BASE + "/painel", BASE + "/entrarx", BASE}) {
            assertFalse(navega(url));
            assertNull(navegador());
        }
        // http:// is not the plugin's: Capacitor opens that very URL outside, no sign-in channel.
        assertTrue(navega("http://service.example/entrar"));
        assertEquals("http://service.example/entrar", navegador());
        assertEquals(BASE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void semNavegadorANavegacaoContinuaCancelada() {
        // With checkActivities on, startActivity fails when no activity resolves the intent, yet
        // navigation is still reported as cancelled.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(navega(BASE + "/pc/entrar"));
        assertNull(navegador());
    }
}
