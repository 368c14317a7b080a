// Part of the local replacement backend (see StubServer): the chat with the clinic. Each user's
// conversations are kept in memory with all their messages, answers, read signals, events and
// feedback. A triage bot asks whose matter it is and who pays, then reacts to what the user
// writes and sends with the events the app renders (buttons, links, appointment links, feedback).
// The web chat is a conversation of its own on a page the server serves, with only the link that ends it.
package stubs.server;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ChatApi {
    private static final String PATH = "conversation-api/conversations";
    private static final String[] PROFILES = {"OLYMPIC_ATHLETE", "INSURANCE_CUSTOMER", "OCCUPATIONAL_CUSTOMER", "PRIVATE_CUSTOMER"};
    private static final Map<String, Conversation> conversations = new ConcurrentHashMap<>();
    /** Test hook: while true, requests for a conversation fail as if the service were down. */
    public static volatile boolean down;

    /** One conversation as the app reads it; messages are served on their own path. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Conversation {
        public String id;
        public String title;
        public boolean unread;
        public String practitionerId;
        public String status = "DRAFT";
        public String customer;
        public String profile;
        public String childCustomer;
        public Map<String, String> participantsMap = new LinkedHashMap<>();
        public long created;
        public long lastUpdated;
        public Long lastMsgAddTimestamp;
        final List<Message> messages = new ArrayList<>();
        /** Orders of the payment buttons whose receipt the bot has not posted yet. */
        final List<String> unpaid = new ArrayList<>();
        Account owner;
        /** The web chat session of the app that opened this conversation as a web chat, and its page's key. */
        String webSession;
        String webToken;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Message {
        public String id = UUID.randomUUID().toString();
        public String conversationId;
        public long created;
        public Long lastUpdated;
        public String sender;
        public String sendertype;
        public String type;
        public String text;
        public List<String> hasread = new ArrayList<>();
        public Map<String, Object> hcquery;
        public Map<String, Object> event;
    }

    static void register(StubServer s) {
        s.on("GET", PATH, x -> x.json(200, mine(x).stream()
                .sorted(Comparator.comparingLong((Conversation c) -> c.lastUpdated).reversed()).toList()));
        s.on("POST", PATH, ChatApi::start);
        s.on("GET", PATH + "/([^/]+)", x -> {
            Conversation c = find(x);
            if (c != null) {
                synchronized (c) {
                    for (String order : List.copyOf(c.unpaid)) {
                        if (PaymentApi.isPaid(order)) {
                            c.unpaid.remove(order);
                            event(c, "RECEIPT", Map.of("id", order));
                        }
                    }
                    String from = x.query().get("from");
                    long since = from == null ? Long.MIN_VALUE
                            : LocalDateTime.parse(from).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                    x.json(200, c.messages.stream()
                            .filter(m -> Math.max(m.created, m.lastUpdated == null ? 0 : m.lastUpdated) >= since).toList());
                }
            }
        });
        s.on("POST", PATH + "/([^/]+)", ChatApi::post);
        s.on("PUT", PATH + "/([^/]+)/([^/]+)", ChatApi::update);
        s.on("POST", "user-api/flowmedik/chat", ChatApi::webChat);
        s.onPublic("GET", "flowmedik/chat/([^/]+)", ChatApi::webPage);
        s.on("DELETE", PATH + "/([^/]+)", x -> {
            if (find(x) != null) {
                conversations.remove(x.group(1));
                x.empty(204);
            }
        });
    }

    /** The account's conversations, in no particular order. */
    public static List<Conversation> conversations(Account account) {
        return conversations.values().stream().filter(c -> c.owner == account).toList();
    }

    /** The conversation's messages in the order they were posted. */
    public static List<Message> messages(Conversation c) {
        synchronized (c) {
            return new ArrayList<>(c.messages);
        }
    }

    private static List<Conversation> mine(Exchange x) {
        return x.account() == null ? List.of() : conversations(x.account());
    }

    /** The conversation of path group 1 if it is the caller's; otherwise answers with an error and returns null. */
    private static Conversation find(Exchange x) throws Exception {
        if (down) {
            x.error(503, "unavailable", "The conversation service is down");
            return null;
        }
        Conversation c = conversations.get(x.group(1));
        if (c == null || c.owner != x.account()) {
            x.error(404, "not_found", "No such conversation");
            return null;
        }
        return c;
    }

    private static void start(Exchange x) throws Exception {
        if (x.account() == null) {
            x.error(403, "forbidden", "A signed-in user is needed");
            return;
        }
        Conversation c = create(x.account());
        synchronized (c) {
            List<String[]> choices = new ArrayList<>();
            choices.add(new String[] {"answer0.0", "Myself"});
            for (Map<String, Object> member : ProfileApi.family(c.owner.id).values()) {
                choices.add(new String[] {"answer0." + choices.size() + "_" + member.get("id"), (String) member.get("name")});
            }
            question(c, "q0", "Hello! Whose matter is this about?", choices);
        }
        conversations.put(c.id, c);
        x.json(200, c);
    }

    private static Conversation create(Account owner) {
        Conversation c = new Conversation();
        c.id = UUID.randomUUID().toString();
        c.owner = owner;
        c.customer = owner.id;
        c.participantsMap.put(owner.id, owner.firstName + " " + owner.lastName);
        c.created = System.currentTimeMillis();
        return c;
    }

    /** The URL of the page of the session's web chat; a session without an open chat starts one. */
    private static void webChat(Exchange x) throws Exception {
        String session = x.jsonBody().path("sessionId").asText();
        Conversation c = conversations(x.account()).stream()
                .filter(e -> session.equals(e.webSession) && !e.status.equals("CLOSED")).findFirst().orElse(null);
        if (c == null) {
            c = create(x.account());
            c.status = "OPEN";
            c.title = "Web chat";
            c.webSession = session;
            c.webToken = UUID.randomUUID().toString();
            conversations.put(c.id, c);
        }
        x.json(200, "https://" + x.header("Host") + "/flowmedik/chat/" + c.webToken);
    }

    /** The web chat page: a link that ends the chat and sends the browser back with session_ended=1. */
    private static void webPage(Exchange x) throws Exception {
        Conversation c = conversations.values().stream().filter(e -> x.group(1).equals(e.webToken)).findFirst().orElse(null);
        if (c == null) {
            x.error(404, "not_found", "No such chat");
        } else if (x.query().containsKey("end")) {
            synchronized (c) {
                c.status = "CLOSED";
                event(c, "CONVERSATION_STATE", Map.of("state", "CLOSED"));
            }
            x.redirect("/flowmedik/chat/" + c.webToken + "?session_ended=1");
        } else {
            x.bytes(200, "text/html; charset=utf-8", "<html><body><a href=\"?end=1\">End the chat</a></body></html>"
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /** A message, an answer or an event from the user; the stored message is returned. */
    private static void post(Exchange x) throws Exception {
        Conversation c = find(x);
        if (c == null) {
            return;
        }
        JsonNode body = x.jsonBody();
        synchronized (c) {
            Message m = add(c, body.path("type").asText());
            m.sender = x.account().id;
            m.sendertype = "CUSTOMER";
            m.text = body.hasNonNull("text") ? body.get("text").asText() : null;
            if (body.has("event")) {
                m.event = StubServer.JSON.convertValue(body.get("event"), Map.class);
            }
            if (m.type.equals("ANSWER")) {
                m.hcquery = Map.of("qidentifier", body.path("questionId").asText(), "aidentifier", body.path("answerId").asText());
            }
            x.json(200, m);
            if (m.type.equals("ANSWER")) {
                answered(c, body.path("answerId").asText(), m.text);
            } else if (m.event != null) {
                eventSent(c, (String) m.event.get("type"), params(m));
            } else {
                if (c.status.equals("DRAFT")) {
                    c.status = "OPEN";
                    c.title = m.text.length() > 40 ? m.text.substring(0, 40) + "…" : m.text;
                }
                react(c, m.text.toLowerCase(Locale.ROOT));
            }
        }
    }

    /** A read signal, or a message's event replaced (a used appointment link, a feedback rating). */
    private static void update(Exchange x) throws Exception {
        Conversation c = find(x);
        if (c == null) {
            return;
        }
        JsonNode body = x.jsonBody();
        synchronized (c) {
            Message m = c.messages.stream().filter(e -> e.id.equals(x.group(2))).findFirst().orElse(null);
            if (m == null) {
                x.error(404, "not_found", "No such message");
                return;
            }
            if (body.hasNonNull("reader")) {
                // a read signal covers the message and every earlier one
                for (Message e : c.messages.subList(0, c.messages.indexOf(m) + 1)) {
                    if (!e.hasread.contains(body.get("reader").asText())) {
                        e.hasread.add(body.get("reader").asText());
                    }
                }
            }
            if (body.has("event")) {
                boolean rated = params(m).containsKey("rating");
                m.event = StubServer.JSON.convertValue(body.get("event"), Map.class);
                if (!rated && "FEEDBACK".equals(m.event.get("type")) && params(m).containsKey("rating")) {
                    say(c, "Thank you for your feedback. This chat is now closed.");
                    event(c, "CONVERSATION_STATE", Map.of("state", "CLOSED"));
                    c.status = "CLOSED";
                }
            }
            c.unread = c.messages.stream().anyMatch(e -> e.sendertype == null && !e.hasread.contains(c.owner.id));
        }
        x.empty(204);
    }

    /** The bot's next step after an answer to one of its questions. */
    private static void answered(Conversation c, String answerId, String label) {
        if (answerId.startsWith("answer0.")) {
            int underscore = answerId.indexOf('_');
            if (underscore > -1) {
                c.childCustomer = answerId.substring(underscore + 1);
                c.participantsMap.put(c.childCustomer, label);
            }
            List<String[]> choices = new ArrayList<>();
            choices.add(new String[] {"answer1.0", "I am an athlete in the Olympic programme"});
            choices.add(new String[] {"answer1.1", "My insurance"});
            choices.add(new String[] {"answer1.2", "My employer's occupational health care"});
            choices.add(new String[] {"answer1.3", "I pay myself"});
            question(c, "q1", "Who pays for the care?", choices);
        } else if (answerId.matches("answer1\\.[0-3](_yes|_no)?") && !answerId.matches("answer1\\.[01]")) {
            // answer1.0 and answer1.1 wait for the insurance terms answer that follows them
            c.profile = answerId.endsWith("_no") ? "PRIVATE_CUSTOMER" : PROFILES[answerId.charAt(8) - '0'];
            event(c, "INFO", Map.of("text", answerId.endsWith("_no")
                    ? "Without your consent we can't ask your insurer, so the care is billed to you."
                    : "Thank you.", "profile", c.profile));
            say(c, "Please describe your symptoms. You can also send a picture.");
        }
    }

    /** The bot's reply to something the user wrote. */
    private static void react(Conversation c, String text) {
        if (c.practitionerId == null) {
            // a general practitioner of the booking service's clinics
            c.practitionerId = "P100|practitioner";
            c.participantsMap.put("practitioner", "Anna Virtanen");
            event(c, "PARTICIPANT_JOINED", Map.of("practitioner", "P100", "text", "Doctor Anna Virtanen joined the chat"));
        }
        if (text.contains("appointment") || text.contains("book")) {
            event(c, "APPOINTMENT", Map.of("text", "Book a visit to the clinic", "clinic", "1"));
        } else if (text.contains("pay")) {
            if ("OCCUPATIONAL_CUSTOMER".equals(c.profile)) {
                say(c, "Your employer pays for this care.");
            } else {
                String order = PaymentApi.createOrder(c.owner, "Remote consultation", new BigDecimal("35"),
                        "INSURANCE_CUSTOMER".equals(c.profile) ? new BigDecimal("25") : null, null);
                c.unpaid.add(order);
                event(c, "BUTTON", Map.of("target", "start_payment", "id", order));
            }
        } else if (text.contains("phone")) {
            event(c, "BUTTON", Map.of("target", "add_phonenumber"));
        } else if (text.contains("e-mail") || text.contains("email")) {
            event(c, "BUTTON", Map.of("target", "add_email"));
        } else if (text.contains("kela")) {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("target", "add_kela_card");
            params.put("userId", c.childCustomer);
            event(c, "BUTTON", params);
        } else if (text.contains("address") || text.contains("details")) {
            event(c, "BUTTON", Map.of("target", "add_details"));
        } else if (text.contains("instruction")) {
            event(c, "URL", Map.of("url", "https://" + System.getProperty("api.host", "127.0.0.1") + "/guides/self-care",
                    "title", "Self-care instructions"));
        } else if (text.contains("thank") || text.contains("bye")) {
            // the text key makes the app thank in its own words once the feedback is given
            agent(c, "SIGNAL", "text.feedback.text").event = Map.of("type", "FEEDBACK", "params", Map.of("mandatory", "nps"));
        } else {
            say(c, "Thank you. The doctor will look at your message soon.");
        }
    }

    /** The bot's reply to an event the app sent. */
    private static void eventSent(Conversation c, String type, Map<String, Object> params) {
        if ("IMAGE".equals(type)) {
            say(c, "Thank you for the picture.");
        } else if ("APPOINTMENT_DETAILS".equals(type)) {
            say(c, "Thank you for booking. See you at the appointment.");
        } else if ("INFO".equals(type) && params.containsKey("updated")) {
            say(c, "Thank you, we have your updated " + params.get("updated") + " details now.");
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> params(Message m) {
        Object params = m.event == null ? null : m.event.get("params");
        return params == null ? Map.of() : (Map<String, Object>) params;
    }

    /** Adds a message with a creation time later than every earlier one, so the order is kept. */
    private static Message add(Conversation c, String type) {
        Message m = new Message();
        m.conversationId = c.id;
        m.type = type;
        long last = c.messages.isEmpty() ? 0 : c.messages.get(c.messages.size() - 1).created;
        m.created = Math.max(System.currentTimeMillis(), last + 1);
        c.messages.add(m);
        c.lastUpdated = m.created;
        c.lastMsgAddTimestamp = m.created;
        return m;
    }

    /** A message from the clinic's side. */
    private static Message agent(Conversation c, String type, String text) {
        Message m = add(c, type);
        m.sender = "clinic";
        m.lastUpdated = m.created;
        m.text = text;
        c.unread = true;
        return m;
    }

    private static void say(Conversation c, String text) {
        agent(c, "MESSAGE", text);
    }

    private static void event(Conversation c, String type, Map<String, ?> params) {
        agent(c, "SIGNAL", null).event = Map.of("type", type, "params", params);
    }

    private static void question(Conversation c, String id, String text, List<String[]> choices) {
        List<Map<String, String>> answers = new ArrayList<>();
        for (String[] choice : choices) {
            answers.add(Map.of("id", choice[0], "text", choice[1]));
        }
        agent(c, "QUESTION", text).hcquery = Map.of("qidentifier", id,
                "question", Map.of("text", text, "answerList", answers));
    }
}
