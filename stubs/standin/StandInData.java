package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's data: what it was given in the data folder (events, activation codes,
 * people, e-mail and third-party accounts, invitations, the login configuration) and what it has
 * recorded since (code uses, issued auth keys, e-mail tokens, sent e-mails, votes, questions,
 * reported issues), kept in records.json of the work folder so a restart remembers them.
 *
 * The data folder (see sample/):
 * <ul>
 * <li>events.json: the events: eid, shortcode (the first three characters of their codes), active,
 * name, title/subtitle/venue (language maps), start_date/end_date (seconds), manifest,
 * replsettings, optional before_starts, start_with, kickbacks, blockers, push_notifications (id to
 * notification), busy_slots (pid to slots);</li>
 * <li>codes.json: activation codes: code, eid, pid, optional max_uses;</li>
 * <li>people.json: pid, eid, fname, lname, email and "doc" (more fields of the person
 * document);</li>
 * <li>accounts.json: "email" accounts (email, token, expired) and "third_party" logins (username,
 * password, account_name, emails);</li>
 * <li>invitations.json: email, eid, pid, actcode;</li>
 * <li>activation-pages.json: the login configuration, "{{server}}" standing for this server;</li>
 * <li>events/{eid}/docs/*.json: the event database's documents ("{{server}}" standing for this
 * server there too), events/{eid}/attachments/{docid}/ their attachments, events/{eid}/icon.png
 * the event icon.</li>
 * </ul>
 */
@SuppressWarnings("unchecked")
public class StandInData {

    private final ObjectMapper mMapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    private final File mDataDir;
    private final File mRecordsFile;

    final List<Map<String, Object>> events;
    final List<Map<String, Object>> codes;
    final List<Map<String, Object>> people;
    final List<Map<String, Object>> emailAccounts;
    final List<Map<String, Object>> thirdPartyAccounts;
    final List<Map<String, Object>> invitations;

    /** Everything recorded at run time, saved as one JSON document. */
    final Map<String, Object> records;

    public StandInData(File dataDir, File workDir) throws IOException {
        mDataDir = dataDir;
        events = readList("events.json");
        codes = readList("codes.json");
        people = readList("people.json");
        invitations = readList("invitations.json");
        Map<String, Object> accounts = readMap("accounts.json");
        emailAccounts = accounts.containsKey("email")
                ? (List<Map<String, Object>>) accounts.get("email")
                : new ArrayList<Map<String, Object>>();
        thirdPartyAccounts = accounts.containsKey("third_party")
                ? (List<Map<String, Object>>) accounts.get("third_party")
                : new ArrayList<Map<String, Object>>();

        mRecordsFile = new File(workDir, "records.json");
        records = mRecordsFile.exists()
                ? mMapper.readValue(mRecordsFile, Map.class)
                : new LinkedHashMap<String, Object>();
        for (String key : new String[] {"code_uses", "activations", "tokens"}) {
            if (!records.containsKey(key)) {
                records.put(key, new LinkedHashMap<String, Object>());
            }
        }
        for (String key : new String[] {"outbox", "votes", "questions", "issues", "logins"}) {
            if (!records.containsKey(key)) {
                records.put(key, new ArrayList<Object>());
            }
        }
    }

    File getDataDir() {
        return mDataDir;
    }

    File eventDir(String eid) {
        return new File(new File(mDataDir, "events"), eid);
    }

    private List<Map<String, Object>> readList(String name) throws IOException {
        File file = new File(mDataDir, name);
        return file.exists() ? mMapper.readValue(file, List.class) : new ArrayList<Map<String, Object>>();
    }

    private Map<String, Object> readMap(String name) throws IOException {
        File file = new File(mDataDir, name);
        return file.exists() ? mMapper.readValue(file, Map.class) : new LinkedHashMap<String, Object>();
    }

    Map<String, Object> readDataFile(String name) throws IOException {
        return readMap(name);
    }

    String readDataText(String name) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(new File(mDataDir, name).toPath()), "UTF-8");
    }

    synchronized void save() {
        try {
            mMapper.writeValue(mRecordsFile, records);
        } catch (IOException e) {
            StandInServer.log("unable to save " + mRecordsFile + ": " + e);
        }
    }

    // ---- look-ups ----

    private static Map<String, Object> find(List<Map<String, Object>> list, String key, String value) {
        if (value == null) {
            return null;
        }
        for (Map<String, Object> item : list) {
            if (value.equalsIgnoreCase(String.valueOf(item.get(key)))) {
                return item;
            }
        }
        return null;
    }

    Map<String, Object> eventById(String eid) {
        return find(events, "eid", eid);
    }

    Map<String, Object> eventByShortcode(String shortcode) {
        return find(events, "shortcode", shortcode);
    }

    Map<String, Object> code(String code) {
        return find(codes, "code", code);
    }

    Map<String, Object> person(String eid, String pid) {
        for (Map<String, Object> person : people) {
            if (pid != null && pid.equals(person.get("pid")) && (eid == null || eid.equals(person.get("eid")))) {
                return person;
            }
        }
        return null;
    }

    Map<String, Object> emailAccount(String email) {
        return find(emailAccounts, "email", email);
    }

    /** The e-mail address a token was given to, from the data or from tokens issued since. */
    String emailOfToken(String token) {
        Map<String, Object> account = find(emailAccounts, "token", token);
        if (account != null) {
            return (String) account.get("email");
        }
        Map<String, Object> issued = (Map<String, Object>) records.get("tokens");
        Object email = issued.get(token);
        return email == null ? null : String.valueOf(email);
    }

    boolean isTokenExpired(String token) {
        Map<String, Object> account = find(emailAccounts, "token", token);
        return account != null && Boolean.TRUE.equals(account.get("expired"));
    }

    Map<String, Object> thirdPartyAccount(String username, String password) {
        Map<String, Object> account = find(thirdPartyAccounts, "username", username);
        return account != null && String.valueOf(account.get("password")).equals(password) ? account : null;
    }

    /** Invitations addressed to one of the given e-mail addresses. */
    List<Map<String, Object>> invitationsFor(List<String> emails) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> invitation : invitations) {
            for (String email : emails) {
                if (email.equalsIgnoreCase(String.valueOf(invitation.get("email")))) {
                    result.add(invitation);
                }
            }
        }
        return result;
    }

    /** Anyone the server can write to: a known account, a person or an invitation. */
    boolean knowsEmail(String email) {
        if (email == null) {
            return false;
        }
        if (emailAccount(email) != null || find(people, "email", email) != null) {
            return true;
        }
        return find(invitations, "email", email) != null;
    }

    // ---- records ----

    synchronized int codeUses(String code) {
        Object uses = ((Map<String, Object>) records.get("code_uses")).get(code.toUpperCase());
        return uses == null ? 0 : ((Number) uses).intValue();
    }

    synchronized void useCode(String code) {
        ((Map<String, Object>) records.get("code_uses")).put(code.toUpperCase(), codeUses(code) + 1);
        save();
    }

    synchronized void recordActivation(String authKey, Map<String, Object> activation) {
        ((Map<String, Object>) records.get("activations")).put(authKey, activation);
        save();
    }

    synchronized Map<String, Object> activationOfKey(String authKey) {
        return authKey == null ? null : (Map<String, Object>) ((Map<String, Object>) records.get("activations")).get(authKey);
    }

    synchronized String tokenFor(String email) {
        Map<String, Object> account = emailAccount(email);
        if (account != null && account.get("token") != null && !Boolean.TRUE.equals(account.get("expired"))) {
            return (String) account.get("token");
        }
        Map<String, Object> issued = (Map<String, Object>) records.get("tokens");
        for (Map.Entry<String, Object> entry : issued.entrySet()) {
            if (email.equalsIgnoreCase(String.valueOf(entry.getValue()))) {
                return entry.getKey();
            }
        }
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        issued.put(token, email);
        save();
        return token;
    }

    synchronized void add(String list, Object item) {
        ((List<Object>) records.get(list)).add(item);
        save();
    }

    synchronized List<Object> list(String list) {
        return new ArrayList<>((List<Object>) records.get(list));
    }
}
