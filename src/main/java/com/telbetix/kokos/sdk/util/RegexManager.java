package com.telbetix.kokos.sdk.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.variable.TelbetixVariable;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Classe che gestisce specifiche espressioni regolari, utilizzate in tutto il service implementato.
 */
public class RegexManager {
    /**
     * Group 1 is the text up to the first ]]>. A single ] is allowed inside unless it starts ]]>.
     */
    private final static String valueIntoCDATA = "<!\\[CDATA\\[((?:[^]]|\\](?!\\]>))*)\\]\\]>";
    /**
     * Keys are word characters and dots. The value cannot contain a double quote, and no escaping
     * is recognised.
     */
    private final static String keyValueBetweenQuotes = "([\\w.]+)=\"([^\"]*)\"";
    /**
     * The name excludes :, = and }, so ${a:=b} is not matched here, only by the pattern with a
     * default.
     */
    private final static String variableExpression = "\\$\\{([^:=}]+)\\}";
    /**
     * The default value ends at the first }, so it cannot contain one.
     */
    private final static String variableExpressionWithDefault = "\\$\\{([^:=}]+):=([^}]+)\\}";
    /**
     * An & preceded by a backslash is skipped. Group 1 is the alphanumeric prefix and group 2 the
     * name, which ends at brackets, quotes, ;, |, a comma or whitespace.
     */
    private final static String telbetixVariableExpression = "(?<!\\\\)&([A-Za-z0-9]+)\\.([^()\\[\\]{}<>;'\\\"|,\\s]+)";

    /**
     * Espressione regolare utilizzata per verificare se il contenuto valorizzato è in formato Esadecimale.<br>
     * Allo stato attuale l'espressione verifica se la stringa è di tipo Esadecimale.
     */
    public final static String HexStringExpression = "^[0-9A-Fa-f]+$";

    /**Metodo utilizzato per determinare le chiavi e i valori di coppie <code>chiave(valore)</code> racchiusi da parentesi tonde.
     * <br>Le parentesi annidate all'interno di un valore vengono mantenute come parte del valore.
     * @param src Stringa sorgente da cui estrarre le chiavi/valori
     * @return Mappa delle chiavi contenenti rispettivamente i valori trovati
     */
    public static Map<String, String> parseKeyValueBetweenBrackets(String src) {
        // Walks the text once while tracking bracket depth, and only the outermost brackets
        // delimit a value. For example, "T(CN) P(COL) K(A(B))" gives T=CN, P=COL, K=A(B). Keys are
        // trimmed but values are not. A repeated key keeps the last value, and a value whose
        // bracket is never closed is not stored. Keys keep the order of the text.
        Map<String, String> ret = new LinkedHashMap<>();
        String key = "";
        String value = "";
        var bracketsCount = 0;
        var isKey = true;
        
        for (char c : src.toCharArray()) {
            if (isKey && (c != '(') && (c != ')')) {
                key += c;
                continue;
            }
            
            if (c == '(') {
                if (bracketsCount == 0) {
                    isKey = false;
                }
                else {
                    value += c;
                }
                bracketsCount++;
                continue;
            }
            
            if (c == ')') {
                if (bracketsCount == 1) {
                    ret.put(key.trim(), value);
                    isKey = true;
                    key = "";
                    value = "";
                }
                else {
                    value += c;
                }
                bracketsCount--;
                continue;
            }
            value += c;                
        }
        return ret;
    }
    
    /**
     * Metodo che ritorna il valore di una chiave di una stringa, nella forma <code>chiave(valore)</code>.<br/>
     * Le parentesi annidate all'interno del valore vengono mantenute come parte del valore.<br>
     * <h6>Esempio</h6>
     * <pre>{@code
     * SRC = "sample START(K2KUsers.V2) FILTER(ACTIVE=true)"
     * KEY = "START"
     * Effetto: determina il valore di "K2KUsers.V2"
     * }</pre>
     * @param src Stringa sorgente della stringa da cui estrarre il valore
     * @param key Chiave di cui si vuole estrarre il valore logico
     * @return Valore della chiave, oppure {@code null} se la chiave o la parentesi di chiusura non viene trovata
     */
    public static String getValueOfSpecificKeyValueBetweenBrackets(String src, String key) {
        if (!src.contains(key + "(")) {
            return null;
        }
        // The opening bracket right after the first occurrence of key followed by ( is skipped,
        // so key must be followed directly by (.
        src = src.substring(src.indexOf(key + "(") + key.length() + 1);
        // Starts at 1 for that skipped bracket. The value ends when the matching ) brings the
        // counter to 0, and that ) is not included. For example, "A(x(y)) z" with key "A" gives
        // x(y).
        int bracketCounter = 1;
        String value = "";

        for (char c : src.toCharArray()) {
            if (c == '(') {
                bracketCounter++;
            }
            if (c == ')') {
                bracketCounter--;
            }
            if (bracketCounter == 0) {
                return value;
            }
            value += c;
        }
        // Reached when the brackets never balance.
        return null;
    }

    /**
     * True when every ) closes an earlier (, and every ( is closed, so that KEY(s) reads back s.
     */
    public static boolean hasBalancedBrackets(String s) {
        int depth = 0;
        for (char c : s.toCharArray()) {
            if (c == '(') depth++;
            else if (c == ')' && --depth < 0) return false;
        }
        return depth == 0;
    }

    /**
     * Metodo che ritorna il valore di un campo tipizzato in
     * <code>&lt;!\[CDATA\[((?:[^]]|\](?!\]>))*)\]\]&gt;</code>
     * 
     * @param src Stringa sorgente da cui estrarre il valore
     * @return Contenuto del primo blocco CDATA trovato, oppure {@code null}
     */
    public static String extractCDataValue(String src) {
        // Only the first block is returned. The pattern always has one group, so the check below
        // always holds.
        Pattern pattern = Pattern.compile(valueIntoCDATA);
        Matcher matcher = pattern.matcher(src);
        while (matcher.find()) {
            if (matcher.groupCount() >= 1) {
                return matcher.group(1);
            }
        }
        return null;
    }
    
    /**
     * Metodo utilizzato per estrarre chiave/valore tipizzate in stile XML, quindi <code>chiave="value"</code>
     * <h6>Esempio</h6>
     * <pre>{@code
     * Sorgente: FILTER="@ACTIVE=true"
     * - chiave: FILTER
     * - value: @ACTIVE=true
     * }</pre>
     * @param src Stringa sorgente da cui estrarre la struttura
     * @return Mappa delle chiavi con i rispettivi valori
     */
    public static Map<String, String> parseKeyValueBetweenQuotes(String src) {
        Map<String, String> ret = new HashMap<>();
        Pattern pattern = Pattern.compile(keyValueBetweenQuotes);
        Matcher matcher = pattern.matcher(src);
        while (matcher.find()) {
            if (matcher.groupCount() >= 2) {
                // A repeated key keeps the last value. The key is trimmed and the value is kept as
                // written.
                ret.put(matcher.group(1).trim(), matcher.group(2));
            }
        }
        return ret;
    }

    /**
     * Metodo che converte una lista di oggetti separati da <code>;</code>, ognuno nella forma
     * <code>T(...) P(...) K(...)</code>, in oggetti {@code FunObject}.<br>
     * I componenti mancanti vengono valorizzati con stringa vuota.
     * 
     * @param src Stringa sorgente da cui estrarre gli oggetti
     * @return Lista degli oggetti trovati
     */
    public static List<FunObject> parseTPKList(String src) {
        List<FunObject> output = new ArrayList<>();
        // split drops trailing empty pieces, so "T(A);" gives one object. An empty src still gives
        // one piece, and thus one object with three empty strings. For example, "T(CN)
        // P(COL);T(OG)" gives two objects, the second with P and K empty.
        for (String tpk : src.split(";")) {
            Map<String, String> tokens = parseKeyValueBetweenBrackets(tpk);
            output.add(new FunObject(tokens.get("T") != null ? tokens.get("T") : "",
                    tokens.get("P") != null ? tokens.get("P") : "",
                    tokens.get("K") != null ? tokens.get("K") : ""));
        }
        return output;
    }

    /**
     * Metodo che ritorna una lista delle variabili, come da espressione regolare
     * <code>\$\{([^:=}]+)\}</code>
     * 
     * @param src Stringa sorgente in cui cercare le variabili
     * @return Lista dei nomi delle variabili trovate
     */
    public static List<String> parseVariableExpression(String src) {
        List<String> output = new ArrayList<>();
        Pattern pattern = Pattern.compile(variableExpression);
        Matcher matcher = pattern.matcher(src);
        while (matcher.find()) {
            if (matcher.groupCount() == 1) {
                // Duplicates are kept in order of appearance, with the name trimmed.
                output.add(matcher.group(1).trim());
            }
        }
        return output;
    }

    /**
     * Metodo che ritorna le variabili con il rispettivo valore di default, come definito dall'espressione
     * regolare <code>\$\{([^:=}]+):=([^}]+)\}</code>
     * 
     * @param src Stringa sorgente in cui cercare le variabili
     * @return Mappa dei nomi delle variabili con il rispettivo valore di default
     */
    public static Map<String, String> parseVariableExpressionWithDefault(String src) {
        Map<String, String> output = new HashMap<>();
        Pattern pattern = Pattern.compile(variableExpressionWithDefault);
        Matcher matcher = pattern.matcher(src);
        while (matcher.find()) {
            if (matcher.groupCount() == 2) {
                // The name is trimmed but the default is not. A repeated name keeps the last
                // default.
                output.put(matcher.group(1).trim(), matcher.group(2));
            }
        }
        return output;
    }

    /**
     * Metodo che consente di identificare, all'interno di una stringa, le variabili del sistema utilizzabili, secondo la definizione della regular expression <code>(?&lt;!\\)&([A-Za-z0-9]+)\.([^()\[\]{}&lt;&gt;;'\"|,\s]+)</code>
     * @param src Stringa in input sotto forma di testo libero
     * @return Struttura {@code Map} delle variabili identificate, con dettaglio alle proprietà di ogni variabile
     */
    public static Map<String, TelbetixVariable> parseTelbetixVariableExpression(String src) {
        Map<String, TelbetixVariable> output = new HashMap<>();
        Pattern pattern = Pattern.compile(telbetixVariableExpression);
        Matcher matcher = pattern.matcher(src);

        while (matcher.find()) {
            if (matcher.groupCount() == 2) {
                TelbetixVariable v = new TelbetixVariable();
                // The prefix is looked up with its & restored. Matches whose prefix lookup gives
                // null are left out.
                var prefix = TelbetixVariable.TelbetixVariablePrefix.get("&" + matcher.group(1).trim());
                if (prefix != null) {
                    v.setPrefix(prefix);
                    v.setName(matcher.group(2));
                    // Keyed by the whole match, such as &X.name, so the same text seen twice
                    // yields one entry.
                    output.put(matcher.group(0).trim(), v);
                }
            }
        }
        return output;
    }

    /**
     * Reads a V3 properties header (X-Data-Auth, X-Data-Auth-Properties): the Base64 of a JSON object
     * of strings. A missing or blank value gives an empty map.
     */
    public static Map<String, String> parseProperties(String src) throws Exception {
        if (src == null || src.isBlank()) {
            return new HashMap<>();
        }
        return ObjectMapperWrapper.getReader().forType(new TypeReference<Map<String, String>>() {})
                .readValue(new String(Base64.getDecoder().decode(src), StandardCharsets.UTF_8));
    }

    /**
     * The inverse of parseProperties: the Base64 of the map as a JSON object of strings.
     */
    public static String serializeProperties(Map<String, String> properties) throws JsonProcessingException {
        return Base64.getEncoder().encodeToString(ObjectMapperWrapper.getWriter().writeValueAsBytes(properties));
    }

    /**
     * The first app key that, read as a regular expression, matches the whole given key; null
     * when none does.
     */
    public static String findAppMatch(Map<String, App> apps, String appKey) {
        if (apps == null || appKey == null) {
            return null;
        }
        for (String key : apps.keySet()) {
            try {
                if (Pattern.matches(key, appKey)) {
                    return key;
                }
            } catch (PatternSyntaxException e) {
                // a key that is no regular expression matches only itself
            }
        }
        return null;
    }

    /**
     * Letters and digits from a secure random source.
     */
    public static String generateRandomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            result.append(chars.charAt(random.nextInt(chars.length())));
        }
        return result.toString();
    }

    /**
     * The decoded name=value pairs of a query string; a null query gives an empty map.
     */
    public static Map<String, String> parseQueryParamsExpression(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /**
     * The names between square brackets, in order: "[A] and [B]" gives A, B.
     */
    public static List<String> parseExpressionBetweenSquareBrackets(String src) {
        List<String> output = new ArrayList<>();
        Matcher matcher = Pattern.compile("\\[([^\\[\\]]*)\\]").matcher(src);
        while (matcher.find()) {
            output.add(matcher.group(1));
        }
        return output;
    }

    /**
     * The object of a column (its Ogg attribute) as {type and parameter, referenced column}: an Ogg
     * that names another column in square brackets, as "CN[COD]" or "[COD]", takes its object from
     * that column's value and gives {"CN", "COD"}; any other Ogg gives {ogg, null}.
     */
    public static String[] getObjectizedColumn(String ogg) {
        Matcher matcher = Pattern.compile("^([^\\[]*)\\[([^\\]]+)\\]$").matcher(ogg.trim());
        if (matcher.matches()) {
            return new String[] {matcher.group(1), matcher.group(2)};
        }
        return new String[] {ogg, null};
    }

    /**
     * The value found by following nested keys: for example "PARAMS(TYPES(A;B) VALUES(1;2))" with
     * the keys PARAMS, TYPES gives "A;B". Null when a key is missing.
     */
    public static String getValueOfSpecificKeyValueBetweenBracketsRecursive(String src, List<String> keys) {
        String value = src;
        for (String key : keys) {
            if (value == null) {
                return null;
            }
            value = getValueOfSpecificKeyValueBetweenBrackets(value, key);
        }
        return value;
    }
}
