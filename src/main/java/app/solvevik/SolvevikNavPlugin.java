/*
 * Capacitor plugin that keeps the site's entry routes out of the WebView. On every page load it
 * injects a bridge script, read once from the assets and cached. shouldOverrideLoad returns null
 * to let the WebView load a URL, or true to cancel it and use the external browser instead. For an
 * entry route without a session cookie, it creates a one-time secret, gives the browser only its
 * SHA-256 hash, and sends the WebView to a waiting page that carries the secret in the URL
 * fragment.
 */
package app.solvevik;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/*
 * SolvevikNavPlugin — a ponte de navegação do app nativo Android.
 *
 * Quando o site tenta navegar a uma rota de ENTRADA
 * (/entrar, /conectar/..., /movel/entrar, /pc/entrar), a navegação é
 * cancelada no WebView e segue pelo NAVEGADOR padrão.
 *
 * Se já houver sessão, abre a própria URL no navegador.
 * Se não houver, cria-se um canal neste aparelho (segredo + hash SHA-256), abre
 * /movel/entrar no navegador e leva o WebView a /movel/esperando.
 *
 * O script ponte.js dos assets é injetado em toda página carregada via
 * WebViewListener (bridge.addWebViewListener).
 */
@CapacitorPlugin(name = "SolvevikNav")
public class SolvevikNavPlugin extends Plugin {

    /**
     * The same origin is used to read cookies and to build the browser and waiting URLs.
     */
    private static final String BASE = "https://service.example";
    private String ponte = null; // ponte.js em cache
    private boolean ouvindo = false; // o WebViewListener já foi adicionado?

    // Injeta a ponte (ponte.js) em toda página carregada. O ouvinte entra no primeiro onStart, uma
    // só vez: a bridge troca a sua lista de ouvintes depois de chamar load().
    @Override
    protected void handleOnStart() {
        if (ouvindo) return;
        ouvindo = true;
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                String js = ponte();
                if (js != null) {
                    // The null callback discards whatever the script evaluates to.
                    view.evaluateJavascript(js, null);
                }
            }
        });
    }

    // Lê o arquivo da ponte empacotado nos assets (cache simples).
    private String ponte() {
        // After the first successful read, the cached text is returned; a failed read leaves the
        // field null, so the next page load tries the assets again.
        if (ponte != null) return ponte;
        try (InputStream in = getContext().getAssets().open("public/ponte.js")) {
            // The buffer size comes from available(); the loop ends when that many bytes are read
            // or read() returns -1, and only the bytes actually read are decoded.
            int tam = in.available();
            byte[] buf = new byte[tam];
            int lido = 0, n;
            while (lido < tam && (n = in.read(buf, lido, tam - lido)) >= 0) {
                lido += n;
            }
            ponte = new String(buf, 0, lido, StandardCharsets.UTF_8);
        } catch (Exception e) {
            ponte = null;
        }
        return ponte;
    }

    /* A URL é https no domínio do site (com ou sem www)? */
    private boolean doSolvevik(Uri u) {
        // Host comparison is exact, so http URLs or other subdomains return false.
        String h = u.getHost();
        return "https".equals(u.getScheme())
               && ("service.example".equals(h) || "www.service.example".equals(h));
    }

    /* Há sessão no aparelho? (cookie 'solvevik_sessao' no CookieManager) */
    private boolean temSessao() {
        // Verificamos o nome do cookie na string completa de cookies do site.
        String s = CookieManager.getInstance().getCookie(BASE);
        // This is a substring match on the cookie string; null means no cookies are stored for the
        // origin.
        return s != null && s.contains("solvevik_sessao=");
    }

    /* Abre uma URL no NAVEGADOR padrão do aparelho (fora do app). */
    private void abreNavegador(String raw) {
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(raw));
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // A failure to start the activity is swallowed, and callers still cancel the WebView
            // navigation.
            getContext().startActivity(it);
        } catch (Exception ignored) { /* sem navegador disponível */ }
    }

    /* Login pelo navegador padrão, com canal neste aparelho.
       O navegador abre /movel/entrar e o WebView vai a /movel/esperando. */
    private void entrarPeloNavegador() {
        try {
            // segredo de uso único (32 bytes) e o seu hash SHA-256
            byte[] raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            // The secret is the 64-character hex form of the 32 random bytes, and the hash is
            // taken over those hex characters as UTF-8, not over the raw bytes.
            String seg = hex(raw);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            String h = hex(md.digest(seg.getBytes(StandardCharsets.UTF_8)));
            // o navegador recebe só o hash; o segredo vai no fragmento da URL do WebView
            abreNavegador(BASE + "/movel/entrar?h=" + h);
            String esperando = BASE + "/movel/esperando?h=" + h + "#s=" + seg;
            // loadUrl is posted to run later on the UI thread, after the current navigation
            // callback has returned.
            bridge.getWebView().post(() -> bridge.getWebView().loadUrl(esperando));
        } catch (Exception ignored) { }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // With a Byte, %02x prints the unsigned value, so -1 gives ff and 10 gives 0a; each byte
        // always yields two characters.
        for (byte v : b) sb.append(String.format("%02x", v));
        return sb.toString();
    }

    /*
     * Intercepta a navegação antes de ela carregar no WebView:
     *   - /movel/entrar e /pc/entrar: abrem no NAVEGADOR.
     *   - /entrar, /entrar/… e /conectar/…: com sessão abrem no NAVEGADOR;
     *     sem sessão, login pelo navegador com canal neste aparelho.
     *   - qualquer outra página ou domínio: segue no WebView.
     * Retorna true para cancelar a navegação; null para segui-la.
     */
    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        // Null or foreign URLs return null, which leaves the load to the WebView.
        if (url == null || !doSolvevik(url)) return null;

        // A missing path becomes empty, which matches none of the routes below.
        String p = url.getPath() == null ? "" : url.getPath();
        // These are prefix matches, so /movel/entrar/x also opens in the browser.
        if (p.startsWith("/movel/entrar") || p.startsWith("/pc/entrar")) {
            abreNavegador(url.toString());
            return true;
        }
        // /entrar must match exactly or be followed by a slash, so /entrarx stays in the WebView.
        boolean entrada = p.equals("/entrar") || p.startsWith("/entrar/")
                       || p.startsWith("/conectar/");
        if (!entrada) return null; // qualquer página nossa: segue no WebView

        if (temSessao()) {
            abreNavegador(url.toString()); // sessão: abre no navegador
        } else {
            entrarPeloNavegador(); // sem sessão: canal pelo navegador
        }
        // Both branches cancel the WebView load, even when no browser could be started.
        return true;
    }
}
