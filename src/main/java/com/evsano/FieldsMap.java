package com.evsano;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FieldsMap extends HashMap<String, Object> {

    public FieldsMap() {}

    public FieldsMap(Map<? extends String, ?> map) {
        super(map);
    }

    /*
    Ritorna una copia "ridotta" di se stesso, contenente, cioé, solo i campi specificati
     */
    public FieldsMap select(String[] fields) {
        FieldsMap res = new FieldsMap();

        // A null array throws here. Requested keys not present are skipped, so the result can be
        // smaller than the request.
        for (String key : Arrays.asList(fields)) {
            if (containsKey(key)) {
                res.put(key, get(key));
            }
        }
        return res;
    }

    /*
    Ritorna la size di se stesso, non considerando un campo specifico
     */
    public int sizeExcludingField(String field) {
        int count = 0;
        for (String key : keySet()) {
            // A null field matches nothing, so every key is counted.
            if (!key.equals(field)) {
                count++;
            }
        }
        return count;
    }

    public JSONObject toJSON() {
        // Wraps the map's entries as JSON values; later changes to this map are not reflected.
        return new JSONObject(this);
    }


}
