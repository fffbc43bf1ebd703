/*
 * Holds contact details as public string fields, all starting empty, and converts them three ways.
 * toJSON produces a JSONObject whose keys match the field names, loadFromJSON reads such an object
 * back through JSONObjectEx.emptyOrString, and getVcard produces vCard 3.0 text. getNomeCompleto
 * joins title, first name and surname for display.
 */
package com.evsano;

import org.json.JSONException;
import org.json.JSONObject;

public class VCard {
    /**
     * Every field starts as "", so getVcard's length checks work on a card that was never loaded.
     */
    public String nome = "";
    public String cognome = "";
    public String titolo = "";
    public String email = "";
    public String cellulare  = "";
    public String ente = "";
    public String ruolo = "";
    public String telefono_casa = "";
    public String telefono_lavoro = "";
    public String indirizzo_casa = "";
    public String cap_casa="";
    public String localita_casa = "";
    public String provincia_casa = "";
    public String indirizzo_lavoro = "";
    public String cap_lavoro="";
    public String localita_lavoro = "";
    public String provincia_lavoro = "";
    public String nazione_casa = "";
    public String nazione_lavoro = "";
    public String web = "";

    /**
     * Each field is put under a key equal to its own name, the same keys loadFromJSON reads, so a
     * card round-trips through toJSON and loadFromJSON.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject j = new JSONObject();

        j.put("nome", nome);
        j.put("cognome", cognome);
        j.put("titolo", titolo);
        j.put("email", email);
        j.put("cellulare", cellulare);
        j.put("ente", ente);
        j.put("ruolo", ruolo);
        j.put("telefono_casa", telefono_casa);
        j.put("telefono_lavoro", telefono_lavoro);
        j.put("indirizzo_casa", indirizzo_casa);
        j.put("cap_casa", cap_casa);
        j.put("localita_casa", localita_casa);
        j.put("provincia_casa", provincia_casa);
        j.put("cap_lavoro", cap_lavoro);
        j.put("indirizzo_lavoro", indirizzo_lavoro);
        j.put("cap_lavoro", cap_lavoro);
        j.put("localita_lavoro", localita_lavoro);
        j.put("provincia_lavoro", provincia_lavoro);
        j.put("nazione_casa", nazione_casa);
        j.put("nazione_lavoro", nazione_lavoro);
        j.put("web", web);

        return j;
    }

    public void loadFromJSON(JSONObject j) throws JSONException {
        // Fields are replaced one after another, so a JSONException raised midway leaves the
        // earlier fields already overwritten.
        JSONObjectEx je=new JSONObjectEx(j);

        nome=je.emptyOrString("nome");
        cognome=je.emptyOrString("cognome");
        titolo=je.emptyOrString("titolo");
        email=je.emptyOrString("email");
        cellulare=je.emptyOrString("cellulare");
        ente=je.emptyOrString("ente");
        ruolo=je.emptyOrString("ruolo");
        telefono_casa=je.emptyOrString("telefono_casa");
        telefono_lavoro=je.emptyOrString("telefono_lavoro");
        indirizzo_casa=je.emptyOrString("indirizzo_casa");
        cap_casa=je.emptyOrString("cap_casa");
        localita_casa=je.emptyOrString("localita_casa");
        provincia_casa=je.emptyOrString("provincia_casa");
        cap_lavoro=je.emptyOrString("cap_lavoro");
        indirizzo_lavoro=je.emptyOrString("indirizzo_lavoro");
        localita_lavoro=je.emptyOrString("localita_lavoro");
        provincia_lavoro=je.emptyOrString("provincia_lavoro");
        nazione_casa=je.emptyOrString("nazione_casa");
        nazione_lavoro=je.emptyOrString("nazione_lavoro");
        web=je.emptyOrString("web");
    }

    /**
     * Each part is trimmed, null counts as empty, and the outer trim drops spaces left by empty
     * leading or trailing parts. For example, titolo "Dott.", nome " A " and cognome "B" give
     * "Dott. A B".
     */
    public String getNomeCompleto() {
        String t=titolo!=null ? titolo.trim() : "";
        String n=nome!=null ? nome.trim() : "";
        String c=cognome!=null ? cognome.trim(): "";
        return (t + " " + n + " " + c).trim();
    }

    public String getVcard() {
        // Builds vCard 3.0 text. N lists cognome first, then nome, no additional names, then titolo
        // as the prefix, separated by ';'.
        String vcard="BEGIN:VCARD\nVERSION:3.0\nN:" + cognome + ";" + nome + ";;" + titolo +  "\n";
        // FN puts nome before cognome and leaves out the title, unlike getNomeCompleto.
        vcard+="FN:" + nome + " " + cognome + "\n";
        vcard+="TITLE:" + titolo + "\n";

        // ORG, ROLE, each TEL, EMAIL and URL line are written only for non-empty values, while N,
        // FN and TITLE always appear.
        if(ente.length()>0) vcard+="ORG:" + ente + "\n";
        if(ruolo.length()>0) vcard+="ROLE:" + ruolo + "\n";

        if(telefono_casa.length() > 0) vcard += "TEL;TYPE=HOME,VOICE:" + telefono_casa + "\n";
        if(telefono_lavoro.length() > 0) vcard += "TEL;TYPE=WORK,VOICE:" + telefono_lavoro + "\n";
        if(cellulare.length() > 0) vcard += "TEL;TYPE=CELL,VOICE:" + cellulare + "\n";

        if(indirizzo_casa.length() > 0) {
            // ADR follows the vCard part order: post-office box and extended address (both left
            // empty), street, locality, region, postal code and country. Once the street is set,
            // the other parts are written even when empty.
            vcard += "ADR;TYPE=HOME:;;" + indirizzo_casa + ";" + localita_casa + ";" + provincia_casa + ";" + cap_casa + ";" + nazione_casa + "\n";
            // The "\\n" in the Java source emits a backslash followed by n, the vCard escape for a
            // line break inside the label, while the plain "\n" ends the property line.
            vcard += "LABEL;TYPE=HOME:" + indirizzo_casa + "\\n" + cap_casa + " - " + localita_casa+ "(" + provincia_casa+")" + "\\n" + nazione_casa + "\n";
        }
        if(indirizzo_lavoro.length() > 0) {
            vcard += "ADR;TYPE=WORK:;;" + indirizzo_lavoro + ";" + localita_lavoro + ";" + provincia_lavoro + ";" + cap_lavoro+ ";" + nazione_lavoro + "\n";
            vcard += "LABEL;TYPE=WORK:" + indirizzo_lavoro + "\\n" + cap_lavoro + " - " + localita_lavoro+ "(" + provincia_lavoro+")" + "\\n" + nazione_lavoro + "\n";
        }
        if(email.length() > 0) vcard += "EMAIL;TYPE=PREF,INTERNET:" + email + "\n";
        // The web address passes through utils.prepUrl before being written.
        if(web.length() > 0) vcard += "URL:" + utils.prepUrl(web) + "\n";

        // No newline follows END:VCARD.
        vcard += "END:VCARD";

        return vcard;
    }
}
