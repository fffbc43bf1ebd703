/*
 * Holds one magazine issue: its metadata, page list, section index and extra files, read from a
 * JSON object passed in or from edizione.json in the issue's folder obtained from ZainetManager.
 * Once loaded, the folder stored as base path is where page images, the PDF, thumbnails and extra
 * files are resolved. Page images come from the PDF when that file exists there, otherwise from
 * each page's own image file. The cover and the extra files are checked against expected hashes
 * and fetched again over the network when they differ. A successful loadFromIssueId or a call to
 * setBasePath must come before the file-based methods can do anything.
 */
package com.dallerix.zainet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.evsano.JSONObjectEx;
import com.evsano.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

////////////////////////////////////////////////////////////////////////////////////////////////////
// Questa classe serve da "controller" per un numero della rivista
////////////////////////////////////////////////////////////////////////////////////////////////////
public class ZainetIssue
{
    /**
     * One entry of "extrafiles": a name relative to the base path, the hash its local copy must
     * match, and where to fetch it; updateExtraFiles skips the entry when any of the three is
     * blank.
     */
    public class ZainetEdizioneFile
    {
        public String filename;
        public String crc;
        public String url;
        public void loadFromJSONObject(JSONObjectEx jobEx) {
            filename = jobEx.emptyOrString("filename");
            crc = jobEx.emptyOrString("crc");
            url = jobEx.emptyOrString("url");
        }
    }
    public String guid;
    public Date data;
    public String edizione_nome;
    public String titolo;
    /**
     * Cached result of getEdizione, filled on first lookup or by setEdizione.
     */
    private ZainetEdizione m_edizione;
    public String issueId;
    public String downloadUrl;
    public String copertinaUrl;
    public String copertinaCRC;
    public String edizioneId;
    private String password_md5;
    public String lingua;
    public Bitmap copertinaImg;
    /**
     * Section index entries; loadFromJSONObject appends to this list and only clear empties it.
     */
    public ArrayList<ZainetIssueIndiceItem> indiceRubriche = new ArrayList<ZainetIssueIndiceItem>();

    /**
     * Issue info JSON inside each issue folder: loadFromIssueId reads it, updateInfoFromInet
     * overwrites it, and isAvailable tests its presence first.
     */
    public static final String INFOFILENAME = "edizione.json";

    public String numero;
    public String versione;
    public String pdfFilename;

    /**
     * Date parts copied from data when it parses; mese follows Calendar.MONTH, so it is zero-based
     * and March gives 2.
     */
    private int anno;
    private int mese;
    private int giorno;
    /**
     * Folder that page, PDF, thumbnail and extra-file names are resolved against; null until
     * setBasePath or a successful loadFromIssueId. setBasePath leaves it ending in a slash, while
     * loadFromIssueId stores the manager's path as given.
     */
    private String m_basePath;
    private ArrayList<ZainetEdizioneFile> m_extraFiles = new ArrayList<ZainetEdizioneFile>();

    /**
     * Validates the cover cached at the manager's cover path: when the file exists and an expected
     * hash is known, a copy whose MD5File result differs, ignoring case, is deleted, so decodeFile
     * finds nothing and returns null. With a blank copertinaCRC the cached file is decoded
     * unchecked. A null result means the caller should try getCopertinaFromInet.
     */
    public Bitmap getCachedCopertina() {
        String fn = ZainetManager.getInstance().getCopertinaFilename(issueId);
        File cFn = new File(fn);
        if (cFn.exists() && utils.isNotBlank(copertinaCRC)) {
            String crc = utils.MD5File(fn);
            if (!copertinaCRC.equalsIgnoreCase(crc))
                cFn.delete();
        }
        return BitmapFactory.decodeFile(fn);
    }

    public String getVersione() {
        return utils.emptyOrString(versione);
    }

    /**
     * Downloads to the same cache file and then goes through getCachedCopertina, so a download
     * that fails the hash check is deleted and null is returned.
     */
    public Bitmap getCopertinaFromInet() {
        String fn = ZainetManager.getInstance().getCopertinaFilename(issueId);
        utils.downloadToFile(copertinaUrl, fn);
        return getCachedCopertina();
    }


    public ArrayList<ZainetEdizionePagina> pagine = new ArrayList<>();

    /**
     * "nome" wins over "titolo" when both are present. Pages and index entries are appended to the
     * current lists, so a second call without clear duplicates them, while extra files are
     * replaced. A malformed page or index entry is logged and skipped without stopping the rest.
     */
    public void loadFromJSONObject(JSONObjectEx jobEx) {
        titolo = jobEx.emptyOrString(jobEx.has("nome") ? "nome" : "titolo");
        edizione_nome = jobEx.emptyOrString("edizione");
        edizioneId = jobEx.emptyOrString("edizioneid");
        downloadUrl = jobEx.emptyOrString("downloadurl");
        issueId = jobEx.emptyOrString("issueid");
        guid = jobEx.emptyOrString("guid");
        copertinaUrl = jobEx.emptyOrString("copertina");
        copertinaCRC = jobEx.emptyOrString("copertina_crc");
        password_md5 = jobEx.emptyOrString("password_md5");
        lingua = jobEx.emptyOrString("lingua");
        numero = jobEx.emptyOrString("numero");
        versione = jobEx.emptyOrString("versione");
        pdfFilename = jobEx.emptyOrString("pdf_filename");

        // Expects "data" as yyyy-MM-dd; if it is missing or does not parse, the exception is
        // swallowed and data and the date parts keep their previous values.
        try {
            Calendar cal;
            DateFormat f;
            f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            data = f.parse(jobEx.optString("data"));
            cal = Calendar.getInstance();
            cal.setTime(data);
            anno = cal.get(Calendar.YEAR);
            mese = cal.get(Calendar.MONTH);
            giorno = cal.get(Calendar.DATE);
        }
        catch (Exception e) {
        }

        JSONArray pagineArray = jobEx.optJSONArray("pagine");
        if (pagineArray != null) {
            for (int i=0; i<pagineArray.length(); i++) {
                try {
                    JSONObjectEx jsonpagobj = new JSONObjectEx(pagineArray.optJSONObject(i));
                    ZainetEdizionePagina nuovaPagina = new ZainetEdizionePagina();
                    nuovaPagina.filename = jsonpagobj.emptyOrString("filename");
                    nuovaPagina.sharelink = jsonpagobj.emptyOrString("sharelink");
                    // leggi gli overlays
                    JSONArray overlaysArray = jsonpagobj.optJSONArray("overlays");
                    if (overlaysArray != null) {
                        for (int k=0; k<overlaysArray.length(); k++) {
                            ZainetIssueOverlay nuovoOverlay = new ZainetIssueOverlay();
                            nuovoOverlay.loadFromJSONObject(new JSONObjectEx(overlaysArray.optJSONObject(k)));
                            nuovaPagina.overlays.add(nuovoOverlay);
                        }
                    }
                    this.addPagina(nuovaPagina);
                }
                catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }

        JSONArray indiceArray = jobEx.optJSONArray("indicerubriche");
        if (indiceArray != null) {
            for (int i=0; i<indiceArray.length(); i++) {
                try {
                    JSONObjectEx voceobject = new JSONObjectEx(indiceArray.optJSONObject(i));
                    ZainetIssueIndiceItem nuovaVoce = new ZainetIssueIndiceItem();
                    nuovaVoce.voce = voceobject.emptyOrString("voce");
                    nuovaVoce.pageIndex = voceobject.optInt("pagina");
                    String colore = voceobject.nullOrString("colore");
                    if (colore != null) {
                        // Colour is hex text, e.g. "FF8000" gives 16744448; a value too large for
                        // a signed int, such as eight digits starting with F, throws and the whole
                        // entry is dropped.
                        nuovaVoce.colore = Integer.parseInt(colore,16);
                    }
                    this.indiceRubriche.add(nuovaVoce);
                }
                catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }
        // Extra files are reset here, unlike pages and index, so the list matches the last JSON
        // loaded.
        m_extraFiles.clear();
        JSONArray extraFilesArray = jobEx.optJSONArray("extrafiles");
        if (extraFilesArray != null) {
            for (int i=0; i<extraFilesArray.length(); i++) {
                ZainetEdizioneFile ef = new ZainetEdizioneFile();
                try {
                    ef.loadFromJSONObject(new JSONObjectEx(extraFilesArray.optJSONObject(i)));
                    m_extraFiles.add(ef);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Brings each listed extra file up to date under the base path; it needs loadFromJSONObject to
     * have filled the list and a base path to be set, otherwise it does nothing. A file is
     * downloaded when its local hash is missing or differs from the expected one ignoring case; a
     * matching file is left alone.
     */
    public void updateExtraFiles() {
        if (utils.isBlank(m_basePath))
            return;
        for (int i=0; i<m_extraFiles.size(); i++) {
            ZainetEdizioneFile ef = m_extraFiles.get(i);
            if (utils.isBlank(ef.filename) || utils.isBlank(ef.crc) || utils.isBlank(ef.url))
                continue;
            String fn = utils.appendPath(m_basePath, ef.filename);
            // Names that resolve outside the base folder, e.g. "../other/x.jpg", are skipped and
            // never written.
            if (!isInsideFolder(m_basePath, fn))
                continue;
            // A file that can't be hashed leaves crc empty or null, which cannot equal the
            // non-blank expected value checked above, so it gets downloaded.
            String crc = "";
            try {
                crc = utils.MD5File(fn);
            }
            catch (Exception e) {

            }
            if (crc == null || !crc.equalsIgnoreCase(ef.crc)) {
                utils.downloadToFile(ef.url, fn);
            }
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symlinks are resolved before the check. The
     * separator added to the base keeps a sibling such as "/data/issue12" from passing as inside
     * "/data/issue1". Any IOException counts as outside.
     */
    private static boolean isInsideFolder(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        }
        catch (IOException e) {
            return false;
        }
    }

    public void checkThumbnails(int maxWidth, int maxHeight) {
        if (m_basePath == null)
            return;
        for (int i=0; i<pagine.size(); i++) {
        }
    }

    /**
     * Returns a page thumbnail that fits maxWidth x maxHeight, cached in the base folder as e.g.
     * "zainet_256x256-3.jpg". A cached file is reused only when the same size is requested again.
     * pagine.get runs before the base-path check, so a bad index throws even without a base path.
     * Null when the page's image is missing or can't be decoded.
     */
    public Bitmap getPageThumb(int pagIndex, int maxWidth, int maxHeight, boolean cacheThumbs) {
        ZainetEdizionePagina pagina = pagine.get(pagIndex);
        String basePath = m_basePath;
        if (basePath == null)
            return null;
        String fn = utils.appendPath(basePath, String.format("zainet_%dx%d-%d.jpg", maxWidth, maxHeight, pagIndex));
        File thumbFn = new File(fn);
        Bitmap bmp = null;
        // A cached file that exists but fails to decode falls through and the thumbnail is built
        // again.
        if (thumbFn.exists()) {
            bmp = BitmapFactory.decodeFile(fn);
        }
        if (bmp == null) {
            if (hasIssuePDF()) {
                bmp = ZainetManager.getPDFPageImage(getIssuePDFPath(), pagIndex, maxWidth, maxHeight);
            }
            else {
                Bitmap pagImg = getPageImage(pagIndex);
                if (pagImg == null)
                    return null;
                // Fits the page in the box keeping its aspect ratio: full width is tried first and
                // height only takes over when the result is too tall. E.g. a 1000x1500 page in
                // 256x256 gives 256x384 first, then 171x256.
                double ratio = (double) pagImg.getWidth() / (double) pagImg.getHeight();
                int newWidth = maxWidth;
                int newHeight = (int) Math.round( newWidth / ratio);
                if (newHeight > maxHeight) {
                    newHeight = maxHeight;
                    newWidth = (int) Math.round(newHeight * ratio);
                }
                bmp = Bitmap.createScaledBitmap(pagImg, newWidth, newHeight, false);
                // The full-size page bitmap is not needed after scaling, so its pixel memory is
                // released at once.
                pagImg.recycle();
            }
            // Written as JPEG at quality 80; a failure while writing is only logged and the bitmap
            // is still returned.
            if (cacheThumbs) {
                File f2 = new File(fn);
                try {
                    f2.createNewFile();
                    try (FileOutputStream ostream = new FileOutputStream(f2)) {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 80, ostream); // 80=quality
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bmp;
    }

    public ZainetIssue() {
    }

    /**
     * Resets pages, index, title and date before a reload; the base path is kept, and most other
     * fields are overwritten by the next loadFromJSONObject.
     */
    public void clear() {
        pagine.clear();
        indiceRubriche.clear();
        titolo = "";
        data = null;
    }


    public String getBasePath() {
        return m_basePath;
    }

    /**
     * Adds a trailing slash when absent, e.g. "/x/issue" becomes "/x/issue/"; null keeps the
     * current value, and the path is expected to be non-empty.
     */
    public void setBasePath(String basePath) {
        if (basePath == null)
            return;
        if (basePath.charAt(basePath.length()-1) != '/')
            basePath = basePath + "/";
        m_basePath = basePath;
    }
    public void addPagina(ZainetEdizionePagina pag) {pagine.add(pag);}

    /**
     * Prefers rendering the page from the issue PDF, bounded to 2560x6000; with no PDF, or when
     * rendering returns null, the page's own image file under the base path is decoded instead. On
     * that fallback an index outside pagine throws, and an undecodable file gives null.
     */
    public Bitmap getPageImage(int pagIndex) {
        Bitmap toret = null;
        if (hasIssuePDF()) {
            toret = ZainetManager.getPDFPageImage(getIssuePDFPath(), pagIndex, 2560, 6000);
        }
        if (toret == null) {
            ZainetEdizionePagina pag = pagine.get(pagIndex);
            if (pag != null)
                toret = BitmapFactory.decodeFile(utils.appendPath(m_basePath, pag.filename));
        }
        return toret;
    }

    public boolean isAvailable() {
        return isAvailable(this.issueId);
    }

    /**
     * Checks the disk, not this object: a separate issue is loaded for the id, and the result is
     * true when edizione.json exists and either the first page's image file is in the issue folder
     * or the issue's PDF exists. An issue with no pages throws inside the try and falls back to
     * the PDF check.
     */
    public boolean isAvailable(String issueId) {

        String fn = ZainetManager.getInstance().getIssuePath(issueId);
        File issueInfoFn = new File(utils.appendPath(fn, INFOFILENAME));
        ZainetIssue testIssue = new ZainetIssue();
        testIssue.loadFromIssueId(issueId);

        boolean toret = false;
        if (issueInfoFn.exists()) {
            try {
                File f = new File(utils.appendPath(fn, testIssue.pagine.get(0).filename));
                toret = f.exists();
            }
            catch (Exception e){

            }
        }
        if (!toret && issueInfoFn.exists())
            toret = testIssue.hasIssuePDF();
        return toret;
    }

    /**
     * Clears this issue, then parses edizione.json from the manager's folder for the id. The base
     * path is set only after parsing succeeds; on a missing file or a parse error it returns
     * false, the previous base path remains and fields may be partly filled.
     */
    public boolean loadFromIssueId(String issueId) {
        this.clear();
        String path = ZainetManager.getInstance().getIssuePath(issueId);
        File f = new File(utils.appendPath(path, INFOFILENAME));
        boolean toret = false;
        if (f.exists()) {
            try {
                String fn = f.getAbsolutePath();
                String jString = utils.getStringFromFile(fn); //edizione.json
                JSONObject json = new JSONObject(jString);
                this.loadFromJSONObject(new JSONObjectEx(json));

                m_basePath = path;
                toret = true;
            } catch (Exception e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }
        }
        return toret;
    }

    /**
     * Fetches the issue info from the helper service and writes it over edizione.json only when
     * the reply has "issueid"; any network or write error is swallowed without a report. Fields of
     * this object are not touched, so loadFromIssueId must run afterwards to use the new data.
     */
    public void updateInfoFromInet(String issueId) {
        String path = ZainetManager.getInstance().getIssuePath(issueId);
        String fn = utils.appendPath(path, INFOFILENAME); //edizione.json

        try {
            String url = constants.APP_HELPERURL + "getedizioneinfo/" + issueId;
            url += "?featureversion=3";
            JSONObject obj = utils.getJSON(url);
            if (obj.has("issueid")) {
                try (FileWriter fw = new FileWriter(fn)) {
                    fw.write(obj.toString());
                    fw.flush();
                }
            }
        }
        catch (Exception e) {

        }
    }

    // crea le thumbnail per tutte le pagine (questa operazione può essere lunga)
    public void createAllThumbnails() {
        for (int i=0; i<pagine.size(); i++) {
            createAllThumbnailsForPage(i);
        }
    }
    // crea le thumbnail piccola e grande per la pagina specificata
    public void createAllThumbnailsForPage(int pagIndex) {
        // Both sizes go through getPageThumb with caching on, so each lands in its own size-named
        // file and later 256x256 or 1536x2000 requests read from disk.
        Log.d("downloader", "Creating thumbnail 256 for page " + pagIndex);
        this.getPageThumb(pagIndex, 256, 256, true);
        Log.d("downloader", "Creating thumbnail 800 for page " + pagIndex);
        this.getPageThumb(pagIndex, 1536, 2000, true);
    }

    /**
     * A blank lingua fits every language; otherwise the match is exact and case-sensitive.
     */
    public boolean isOkForLanguage(String language) {
        return utils.isBlank(this.lingua) || this.lingua.equals(language);
    }

    /**
     * Looks the edition up through the manager on first use and keeps it; a null result is looked
     * up again on the next call.
     */
    public ZainetEdizione getEdizione() {
        if (m_edizione == null)
            m_edizione = ZainetManager.getInstance().getEdizioneById(this.edizioneId);
        return m_edizione;
    }

    public void setEdizione(ZainetEdizione ed) {
        m_edizione = ed;
    }

    public Date getData() {
        return data;
    }
    public String getTitolo() {
        return utils.emptyOrString(titolo);
    }

    /**
     * Null when the JSON gave no pdf_filename; the file is not checked for existence here,
     * hasIssuePDF adds that.
     */
    public String getIssuePDFPath() {
        if (utils.isNotBlank(pdfFilename)) {
            return utils.appendPath(this.getBasePath(), pdfFilename);
        }
        return null;
    }
    public boolean hasIssuePDF() {
        String pdfPath = getIssuePDFPath();
        if (utils.isBlank(pdfPath))
            return false;
        File f = new File(pdfPath);
        return f.exists();
    }
}
