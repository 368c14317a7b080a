// Part of the local replacement backend (see StubServer): booking. The clinics grid, each clinic's
// service grid and details, the service catalogue, the practitioners with their details and photos,
// free times made from the practitioners' weekly schedules (booked times drop out), and the
// reservations: booking, lookup by web code, arrival check-in and cancelling. Times are in this
// machine's time zone.
package stubs.server;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

public class ReservationApi {
    /** A person may hold this many coming reservations at once. */
    static final int MAX_RESERVATIONS = 3;
    static final Duration CANCEL_BEFORE = Duration.ofHours(24);
    static final Duration ARRIVAL_OPENS = Duration.ofHours(2);

    record Clinic(String code, String name, String city, String grid, String icon, String address, String phone, boolean deskOnly) {
    }

    record Service(String specialty, String title) {
    }

    /** Works at one clinic in one specialty on the given weekdays (1 = Monday) from hour to hour. */
    record Practitioner(String code, String firstName, String lastName, String gender, String clinic, String specialty,
                        String jobTitle, String days, int fromHour, int toHour, int slotMinutes, List<String> languages) {
        boolean worksOn(LocalDate day) {
            return days.indexOf('0' + day.getDayOfWeek().getValue()) >= 0;
        }
    }

    public record Slot(int ptr, Practitioner practitioner, LocalDateTime start) {
        Instant startInstant() {
            return start.atZone(ZoneId.systemDefault()).toInstant();
        }
    }

    /** A booked time; public for the tests. */
    public static class Reservation {
        public final Slot slot;
        public final String accountId;
        public final String person;
        public final String webCode;
        public final boolean occupational;
        public volatile String arrivalCode;

        Reservation(Slot slot, String accountId, String person, boolean occupational) {
            this.slot = slot;
            this.accountId = accountId;
            this.person = person;
            this.occupational = occupational;
            webCode = UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase(Locale.ROOT);
        }
    }

    static final List<Clinic> CLINICS = List.of(
            new Clinic("1", "Health clinic Helsinki", "Helsinki", "helsinki", "pote_helsinki", "Mannerheimintie 12", "+358 9 100 1001", false),
            new Clinic("2", "Health clinic Tampere", "Tampere", "tampere", "pote_tampere", "Hämeenkatu 5", "+358 3 100 1002", false),
            new Clinic("3", "Health clinic Turku", "Turku", "turku", "pote_turku", "Aurakatu 8", "+358 2 100 1003", true));

    static final List<Service> CATALOGUE = List.of(
            new Service("gp", "general practitioner"), new Service("urgent", "urgent care"),
            new Service("dermatology", "dermatologist"), new Service("dental", "dentist"),
            new Service("hygienist", "dental hygienist"), new Service("physio", "physiotherapy"));

    static final List<Practitioner> PRACTITIONERS = List.of(
            new Practitioner("P100", "Anna", "Virtanen", "FEMALE", "1", "gp", "General practitioner", "12345", 8, 16, 30, List.of("fi", "en")),
            new Practitioner("P101", "Mikko", "Korhonen", "MALE", "1", "urgent", "Urgent care doctor", "1234567", 0, 24, 15, List.of("fi", "sv")),
            new Practitioner("P102", "Laura", "Nieminen", "FEMALE", "1", "dental", "Dentist", "12345", 9, 15, 60, List.of("fi")),
            new Practitioner("P103", "Jari", "Mäkinen", "MALE", "1", "physio", "Physiotherapist", "1234", 8, 14, 45, List.of("fi", "en")),
            new Practitioner("P200", "Sari", "Lehtonen", "FEMALE", "2", "gp", "General practitioner", "12345", 8, 16, 30, List.of("fi")),
            new Practitioner("P201", "Timo", "Heikkinen", "MALE", "2", "dermatology", "Dermatologist", "24", 10, 15, 30, List.of("fi", "en")),
            new Practitioner("P300", "Eeva", "Koskinen", "FEMALE", "3", "gp", "General practitioner", "12345", 8, 16, 30, List.of("fi", "sv")),
            new Practitioner("P301", "Olli", "Järvinen", "MALE", "3", "urgent", "Urgent care doctor", "1234567", 0, 24, 15, List.of("fi")));

    /** Coming reservations by slot ptr; a cancelled one is removed, which frees its time. */
    static final Map<Integer, Reservation> reservations = new ConcurrentHashMap<>();
    private static final AtomicInteger arrivals = new AtomicInteger(100);

    static void register(StubServer s) {
        s.on("GET", "content-api/elements/reservation-private-grid/clinics", x -> x.json(200, Map.of("elements",
                CLINICS.stream().map(c -> map("title", c.city, "text", c.name, "icon", c.icon, "name", c.name,
                        "meta", Map.of("code", c.code), "action", Map.of("meta", Map.of("name", c.grid)))).toList())));
        s.on("GET", "content-api/elements/reservation-private-grid/(\\w+)", x -> {
            if (CLINICS.stream().noneMatch(c -> c.grid.equals(x.group(1)))) {
                x.error(404, "ERR_NOT_FOUND", "No such grid");
                return;
            }
            // a group may only hold sub-items, with no action of its own
            Map<String, Object> dental = gridElement("dental care", "service_dental", "dental", "hygienist");
            dental.remove("action");
            x.json(200, Map.of("elements", List.of(
                    gridElement("doctor", "service_doctor", "gp", "urgent", "dermatology"),
                    dental,
                    gridElement("physiotherapy", "service_therapy", "physio"))));
        });
        s.on("GET", "content-api/content/clinics/(\\w+)", x -> {
            Clinic c = clinic(x.group(1));
            if (c == null) {
                x.error(404, "ERR_NOT_FOUND", "No such clinic");
                return;
            }
            x.json(200, map("code", c.code, "city", c.city, "address", c.address, "specialties", CATALOGUE.stream().map(sv -> map(
                    "name", sv.specialty, "text", sv.title, "available",
                    PRACTITIONERS.stream().anyMatch(p -> p.clinic.equals(c.code) && p.specialty.equals(sv.specialty)))).toList()));
        });
        s.on("GET", "content-api/elements/services-list/services", x -> x.json(200, Map.of("elements",
                CATALOGUE.stream().map(sv -> Map.of("name", sv.specialty, "text", sv.title)).toList())));
        s.on("GET", "reservation-api/practitioners", x -> x.json(200, PRACTITIONERS.stream().map(ReservationApi::practitioner).toList()));
        s.on("GET", "content-api/content/practitioners", x -> x.json(200, PRACTITIONERS.stream().map(p -> map(
                "id", p.code, "firstName", p.firstName, "lastName", p.lastName,
                "imageUrl", "//" + x.header("Host") + "/content-api/images/practitioners/" + p.code + ".png",
                "jobTitle", p.jobTitle, "specialtyDescription", p.jobTitle + " at " + clinic(p.clinic).name + ".",
                "description", "Vastaanotto: " + clinic(p.clinic).city + ".",
                "languages", p.languages.stream().map(l -> new Locale(l).getDisplayLanguage(Locale.ENGLISH)).toList())).toList()));
        s.onPublic("GET", "content-api/images/practitioners/(\\w+)\\.png", x -> {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics g = image.createGraphics();
            g.setColor(new Color(x.group(1).hashCode() & 0xffffff));
            g.fillRect(0, 0, 64, 64);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            x.bytes(200, "image/png", png.toByteArray());
        });
        s.on("GET", "reservation-api/appointments/dates/search", x -> {
            Map<LocalDate, Integer> counts = new LinkedHashMap<>();
            freeSlots(x.query()).forEach(slot -> counts.merge(slot.start.toLocalDate(), 1, Integer::sum));
            x.json(200, counts.entrySet().stream().map(e -> Map.of("date", e.getKey().toString(), "count", e.getValue())).toList());
        });
        s.on("GET", "reservation-api/appointments/search", x -> x.json(200,
                freeSlots(x.query()).stream().map(slot -> appointment(slot, null)).toList()));
        s.on("POST", "reservation-api/secured/reservations", ReservationApi::book);
        s.on("GET", "reservation-api/secured/reservations/codes/(\\w+)", x -> {
            Reservation r = reservations.values().stream().filter(own(x)).filter(v -> v.webCode.equals(x.group(1))).findFirst().orElse(null);
            if (r == null) {
                x.error(404, "ERR_NOT_FOUND", "No such reservation");
            } else {
                x.json(200, appointment(r.slot, r));
            }
        });
        s.on("PUT", "reservation-api/secured/reservations/(\\d+)/arrivals", ReservationApi::arrive);
        s.on("DELETE", "reservation-api/secured/reservations/(\\d+)", x -> {
            Reservation r = owned(x);
            if (r == null) {
                x.error(404, "ERR_NOT_FOUND", "No such reservation");
            } else if (!cancellable(r.slot)) {
                x.error(409, "ERR_NOT_CANCELLABLE", "The reservation can no longer be cancelled");
            } else {
                reservations.remove(r.slot.ptr);
                x.empty(204);
            }
        });
    }

    /** Test hook: the clinic cancels the reservation, as a clinic may when its practitioner falls ill. */
    public static void clinicCancels(String webCode) {
        reservations.values().removeIf(r -> r.webCode.equals(webCode));
    }

    /** The coming reservations of the account, for the tests. */
    public static List<Reservation> reservationsOf(Account account) {
        return reservations.values().stream().filter(r -> r.accountId.equals(account.id)).toList();
    }

    private static void book(Exchange x) throws Exception {
        Slot slot = slot(x.jsonBody().path("ptr").asInt());
        String person = x.query().getOrDefault("alternativeUserId", x.account().id);
        List<Reservation> held = reservations.values().stream()
                .filter(r -> r.person.equals(person) && r.slot.startInstant().isAfter(Instant.now())).toList();
        if (slot == null || !slot.startInstant().isAfter(Instant.now()) || reservations.containsKey(slot.ptr)) {
            x.error(409, "ERR_RESERVATION_FAILED", "The time is no longer free");
        } else if (held.size() >= MAX_RESERVATIONS) {
            x.error(409, "ERR_TOO_MANY_RESERVATIONS", "Too many reservations");
        } else if (held.stream().anyMatch(r -> overlap(r.slot, slot))) {
            x.json(409, map("code", "ERR_RESERVATION_OVERLAP", "error", "Tietoihisi on merkitty jo varaus tälle ajalle",
                    "message", "The person already has a reservation at this time"));
        } else {
            Reservation r = new Reservation(slot, x.account().id, person, x.jsonBody().path("occupational").asBoolean());
            reservations.put(slot.ptr, r);
            x.json(201, Map.of("webCode", r.webCode));
        }
    }

    /** 204 without a reservation; 422 where the arrival is taken at the desk. */
    private static void arrive(Exchange x) throws Exception {
        Reservation r = owned(x);
        if (r == null) {
            x.empty(204);
        } else if (clinic(r.slot.practitioner.clinic).deskOnly || r.occupational) {
            x.error(422, "ERR_DESK_REQUIRED", "Register your arrival at the desk");
        } else if (!arrivalOpen(r.slot)) {
            x.error(409, "ERR_ARRIVAL_NOT_OPEN", "Arrival is not open");
        } else {
            if (r.arrivalCode == null) {
                r.arrivalCode = "A" + arrivals.incrementAndGet();
            }
            x.json(200, Map.of("info", r.arrivalCode));
        }
    }

    private static Reservation owned(Exchange x) {
        Reservation r = reservations.get(Integer.parseInt(x.group(1)));
        return r != null && own(x).test(r) ? r : null;
    }

    private static Predicate<Reservation> own(Exchange x) {
        String person = x.query().get("alternativeUserId");
        return r -> r.accountId.equals(x.account().id) && (person == null || person.equals(r.person));
    }

    /** The free times of the practitioners the query's clinics, practitioners and specialties allow, in time order. */
    private static List<Slot> freeSlots(Map<String, String> query) {
        List<Slot> slots = new ArrayList<>();
        Instant now = Instant.now();
        for (LocalDate day = LocalDate.parse(query.get("from")); !day.isAfter(LocalDate.parse(query.get("to"))); day = day.plusDays(1)) {
            for (Practitioner p : PRACTITIONERS) {
                if (allows(query, "clinics", p.clinic) && allows(query, "practitioners", p.code) && allows(query, "specialties", p.specialty)) {
                    daySlots(p, day).stream().filter(s -> s.startInstant().isAfter(now) && !reservations.containsKey(s.ptr)).forEach(slots::add);
                }
            }
        }
        slots.sort((a, b) -> a.start.compareTo(b.start));
        return slots;
    }

    private static boolean allows(Map<String, String> query, String name, String value) {
        return query.get(name) == null || Arrays.asList(query.get(name).split(",")).contains(value);
    }

    private static List<Slot> daySlots(Practitioner p, LocalDate day) {
        List<Slot> slots = new ArrayList<>();
        if (p.worksOn(day)) {
            int index = PRACTITIONERS.indexOf(p);
            for (LocalDateTime t = day.atTime(p.fromHour, 0); t.isBefore(day.atStartOfDay().plusHours(p.toHour)); t = t.plusMinutes(p.slotMinutes)) {
                long minutes = t.atZone(ZoneId.systemDefault()).toEpochSecond() / 60;
                slots.add(new Slot((int) (minutes / 5) * 100 + index, p, t));
            }
        }
        return slots;
    }

    /** The slot a ptr stands for (five-minute count since 1970 times 100 plus the practitioner's index), if on the schedule. */
    private static Slot slot(int ptr) {
        if (ptr % 100 >= PRACTITIONERS.size()) {
            return null;
        }
        Practitioner p = PRACTITIONERS.get(ptr % 100);
        LocalDate day = LocalDateTime.ofInstant(Instant.ofEpochSecond(ptr / 100 * 300L), ZoneId.systemDefault()).toLocalDate();
        return daySlots(p, day).stream().filter(s -> s.ptr == ptr).findFirst().orElse(null);
    }

    private static boolean overlap(Slot a, Slot b) {
        return a.start.isBefore(b.start.plusMinutes(b.practitioner.slotMinutes)) && b.start.isBefore(a.start.plusMinutes(a.practitioner.slotMinutes));
    }

    private static boolean cancellable(Slot slot) {
        return Instant.now().plus(CANCEL_BEFORE).isBefore(slot.startInstant());
    }

    private static boolean arrivalOpen(Slot slot) {
        Instant now = Instant.now();
        return now.isAfter(slot.startInstant().minus(ARRIVAL_OPENS)) && now.isBefore(slot.startInstant().plus(Duration.ofMinutes(slot.practitioner.slotMinutes)));
    }

    private static Map<String, Object> appointment(Slot slot, Reservation r) {
        Practitioner p = slot.practitioner;
        Clinic c = clinic(p.clinic);
        return map("ptr", slot.ptr, "startingAt", slot.startInstant().toEpochMilli(), "length", p.slotMinutes,
                "specialty", CATALOGUE.stream().filter(sv -> sv.specialty.equals(p.specialty)).findFirst().get().title,
                "specialties", List.of(p.specialty), "practitioner", practitioner(p),
                "clinic", map("name", c.name, "code", c.code, "phoneNumber", c.phone, "streetAddress", c.address, "city", c.city),
                "webCode", r == null ? null : r.webCode, "cancellable", r != null && cancellable(slot),
                "arrivalEnabled", r != null && arrivalOpen(slot), "signUpInDesk", c.deskOnly);
    }

    private static Map<String, Object> practitioner(Practitioner p) {
        return map("name", p.lastName + " " + p.firstName, "code", p.code, "gender", p.gender, "otherLanguages", "", "serviceLanguages", p.languages);
    }

    private static Map<String, Object> gridElement(String title, String icon, String... specialties) {
        List<Object> subItems = specialties.length < 2 ? null : Arrays.stream(specialties).map(sp -> (Object) map("title",
                CATALOGUE.stream().filter(sv -> sv.specialty.equals(sp)).findFirst().get().title, "icon", "",
                "action", Map.of("meta", Map.of("specialty", sp)))).toList();
        return map("title", title, "icon", icon, "action", Map.of("meta", Map.of("specialty", String.join(",", specialties))), "subItems", subItems);
    }

    private static Clinic clinic(String code) {
        return CLINICS.stream().filter(c -> c.code.equals(code)).findFirst().orElse(null);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }
}
