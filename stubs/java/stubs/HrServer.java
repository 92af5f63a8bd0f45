/*
 * Stand-in for the HR web service that the app talks to, which can't be had here. A small HTTP
 * server: every call is a GET of /<call name>?<parameters> and is answered with a JSON array,
 * computed from the data file (stubs/data.json) and the request. Its state is kept in memory while
 * it runs. Start it with: mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=stubs.HrServer -Dexec.args="8080"
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HrServer {
    private static final DateTimeFormatter JSON_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter APP_DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    private static final DateTimeFormatter APP_TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    private static final DateTimeFormatter JSON_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SS");

    private final JsonObject data;
    private final HttpServer server;
    private int nextRequestId = 1;

    public HrServer(int port, String dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, JsonObject.class);
        }
        for (JsonElement leave : data.getAsJsonArray("leave")) {
            JsonObject record = leave.getAsJsonObject();
            record.addProperty("id", nextRequestId++);
            record.addProperty("nb_unit", units(record, false));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        HrServer hr = new HrServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/data.json");
        System.out.println("HR web service stand-in at " + hr.url());
    }

    /** The URL to put in the app's PREF_SERVERURL setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        int status = 200;
        JsonArray answer;
        try {
            answer = answer(call, query);
        } catch (IllegalArgumentException ex) {
            status = 404;
            answer = new JsonArray();
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonArray answer(String call, Map<String, String> q) {
        JsonArray result = new JsonArray();
        switch (call) {
            case "wsr_MOBI_GetClockList":
                for (JsonElement clock : data.getAsJsonArray("clocks")) {
                    result.add(typed(call, clock.getAsJsonObject()));
                }
                return result;
            case "wsr_L_SickLeaveReasons":
                return data.getAsJsonArray("sickLeaveReasons");
            case "wsr_MOBI_DatabaseVersion":
                JsonObject version = typed(call, null);
                version.addProperty("DBVersion", data.get("dbVersion").getAsString());
                result.add(version);
                return result;
            default:
                break;
        }
        JsonObject user = user(q.get("Web_Login"), q.get("Web_Password"));
        if (user == null) {
            return result;
        }
        int userId = user.get("employee_id").getAsInt();
        switch (call) {
            case "wsr_MOBI_ConfirmLogin": {
                JsonObject o = typed(call, null);
                for (String field : new String[] {"company_id", "employee_id", "firstname", "surname", "occupation"}) {
                    o.add(field, user.get(field));
                }
                result.add(o);
                break;
            }
            case "wsr_MOBI_GetLeaveBalance": {
                int type = Integer.parseInt(q.get("LeaveType_ID"));
                double taken = 0;
                for (JsonObject leave : leaveOf(userId)) {
                    if (leave.get("leave_type_id").getAsInt() == type) {
                        taken += leave.get("nb_unit").getAsDouble();
                    }
                }
                JsonObject o = typed(call, null);
                o.add("company_id", user.get("company_id"));
                o.add("employee_id", user.get("employee_id"));
                o.addProperty("EstimatedBalance", user.get("annual_entitlement").getAsDouble() - taken);
                result.add(o);
                break;
            }
            case "wsr_MOBI_GetLeaveHistory":
                for (JsonObject leave : leaveOf(userId)) {
                    JsonObject o = typed(call, null);
                    for (String field : new String[] {"start_date", "end_date", "nb_unit", "leave_type_id", "reason"}) {
                        o.add(field, leave.get(field));
                    }
                    result.add(o);
                }
                break;
            case "wsr_MOBI_LogLeave": {
                LocalDate start = LocalDate.parse(q.get("Start_Date"), APP_DATE);
                LocalDate end = LocalDate.parse(q.get("End_Date"), APP_DATE);
                if (end.isBefore(start)) {
                    break;
                }
                JsonObject leave = new JsonObject();
                leave.addProperty("id", nextRequestId++);
                leave.addProperty("employee_id", userId);
                leave.addProperty("leave_type_id", Integer.parseInt(q.get("LeaveType_ID")));
                leave.addProperty("start_date", start.format(JSON_DATE));
                leave.addProperty("end_date", end.format(JSON_DATE));
                leave.addProperty("reason", q.getOrDefault("reason", ""));
                leave.addProperty("status", "pending");
                leave.addProperty("nb_unit", units(leave, "1".equals(q.get("IsHalfDay"))));
                data.getAsJsonArray("leave").add(leave);
                result.add(typed(call, null));
                break;
            }
            case "wsr_MOBI_GetInbox":
                for (JsonElement element : data.getAsJsonArray("leave")) {
                    JsonObject leave = element.getAsJsonObject();
                    JsonObject staff = employee(leave.get("employee_id").getAsInt());
                    if ("pending".equals(leave.get("status").getAsString()) && staff.get("manager_id").getAsInt() == userId) {
                        result.add(inboxItem(call, leave, staff));
                    }
                }
                break;
            case "wsr_MOBI_ActionRequest": {
                JsonArray all = data.getAsJsonArray("leave");
                for (int i = 0; i < all.size(); i++) {
                    JsonObject leave = all.get(i).getAsJsonObject();
                    if (leave.get("id").getAsString().equals(q.get("Process_ID")) && "pending".equals(leave.get("status").getAsString())
                            && employee(leave.get("employee_id").getAsInt()).get("manager_id").getAsInt() == userId) {
                        if ("accept".equals(q.get("action"))) {
                            leave.addProperty("status", "approved");
                        } else {
                            all.remove(i);
                        }
                        result.add(typed(call, null));
                        break;
                    }
                }
                break;
            }
            case "wsw_MOBI_SaveClocking": {
                if (clock(q.get("Clock_Number")) == null) {
                    throw new IllegalArgumentException("unknown clock");
                }
                JsonObject clocking = new JsonObject();
                clocking.addProperty("employee_id", userId);
                clocking.addProperty("clock_number", clock(q.get("Clock_Number")).get("clock_number").getAsString());
                clocking.addProperty("time", LocalDateTime.parse(q.get("Clock_Time"), APP_TIME).format(JSON_TIME));
                data.getAsJsonArray("clockings").add(clocking);
                result.add(typed(call, null));
                break;
            }
            case "wsr_MOBI_GetLastNClockings": {
                List<JsonObject> mine = new ArrayList<>();
                for (JsonElement element : data.getAsJsonArray("clockings")) {
                    if (element.getAsJsonObject().get("employee_id").getAsInt() == userId) {
                        mine.add(element.getAsJsonObject());
                    }
                }
                mine.sort((a, b) -> b.get("time").getAsString().compareTo(a.get("time").getAsString()));
                for (JsonObject clocking : mine.subList(0, Math.min(mine.size(), Integer.parseInt(q.get("N"))))) {
                    JsonObject clock = clock(clocking.get("clock_number").getAsString());
                    JsonObject o = typed(call, null);
                    o.add("FromArea", clock.get("FromArea"));
                    o.add("ToArea", clock.get("ToArea"));
                    o.add("ClockNumber", clock.get("clock_number"));
                    o.add("ClockTime", clocking.get("time"));
                    result.add(o);
                }
                break;
            }
            case "wsr_MOBI_GetStaffStatus":
                staffEvents(call, userId, result);
                break;
            case "wsr_MOBI_GetPayslipList":
                for (JsonObject payslip : payslipsOf(userId)) {
                    JsonObject o = typed(call, null);
                    for (String field : new String[] {"startdate", "enddate", "payroll_id", "payrolldetail_id", "runtype_id"}) {
                        o.add(field, payslip.get(field));
                    }
                    result.add(o);
                }
                break;
            case "wsr_MOBI_GetPayslip":
            case "wsr_MOBI_GetPayslipEarningBreakdown":
            case "wsr_MOBI_GetPayslipDeductionBreakdown":
                for (JsonObject payslip : payslipsOf(userId)) {
                    if (payslip.get("startdate").getAsString().equals(q.get("startdate"))
                            && payslip.get("runtype_id").getAsString().equals(q.get("runtype_id"))) {
                        payslip(call, payslip, result);
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("unknown call " + call);
        }
        return result;
    }

    private void payslip(String call, JsonObject payslip, JsonArray result) {
        if (call.equals("wsr_MOBI_GetPayslip")) {
            JsonObject o = typed(call, null);
            for (String field : new String[] {"startdate", "RunType", "RateOfPay1", "CostCentre", "EmployeeNumber", "PayMethod", "Title"}) {
                o.add(field, payslip.get(field));
            }
            double earnings = sum(payslip.getAsJsonArray("earnings"));
            double deductions = sum(payslip.getAsJsonArray("deductions"));
            o.addProperty("TotalEarnings", earnings);
            o.addProperty("TotalDeductions", deductions);
            o.addProperty("NettPay", earnings - deductions);
            result.add(o);
        } else {
            for (JsonElement line : payslip.getAsJsonArray(call.contains("Earning") ? "earnings" : "deductions")) {
                result.add(typed(call, line.getAsJsonObject()));
            }
        }
    }

    /** Today's events of the user's staff: leave covering today, a birthday, or present or absent. */
    private void staffEvents(String call, int managerId, JsonArray result) {
        LocalDate today = LocalDate.now();
        String todayText = today.format(JSON_DATE);
        for (JsonElement element : data.getAsJsonArray("employees")) {
            JsonObject staff = element.getAsJsonObject();
            if (staff.get("manager_id").getAsInt() != managerId) {
                continue;
            }
            int staffId = staff.get("employee_id").getAsInt();
            int before = result.size();
            for (JsonObject leave : leaveOf(staffId)) {
                if (leave.get("start_date").getAsString().compareTo(todayText) <= 0 && leave.get("end_date").getAsString().compareTo(todayText) >= 0) {
                    String type = data.getAsJsonObject("leaveTypes").get(leave.get("leave_type_id").getAsString()).getAsString();
                    result.add(event(call, staff, leave.get("leave_type_id").getAsInt(), type, leave.get("status").getAsString(), leave.get("reason").getAsString()));
                }
            }
            if (staff.get("birthday").getAsString().substring(5).equals(todayText.substring(5))) {
                result.add(event(call, staff, 13, "Birthday", "Birthday today", ""));
            }
            String firstToday = null;
            for (JsonElement clocking : data.getAsJsonArray("clockings")) {
                JsonObject c = clocking.getAsJsonObject();
                String time = c.get("time").getAsString();
                if (c.get("employee_id").getAsInt() == staffId && time.startsWith(todayText) && (firstToday == null || time.compareTo(firstToday) < 0)) {
                    firstToday = time;
                }
            }
            if (firstToday != null) {
                result.add(event(call, staff, 15, "Time and attendance", "Present", "First clocking " + firstToday.substring(11, 19)));
            } else if (result.size() == before && today.getDayOfWeek() != DayOfWeek.SATURDAY && today.getDayOfWeek() != DayOfWeek.SUNDAY) {
                result.add(event(call, staff, 15, "Time and attendance", "Absent", ""));
            }
        }
    }

    private JsonObject event(String call, JsonObject staff, int typeId, String description, String detail, String moreDetail) {
        JsonObject o = typed(call, null);
        o.add("StaffName", staff.get("firstname"));
        o.add("StaffSurname", staff.get("surname"));
        o.addProperty("event_type_id", typeId);
        o.addProperty("EventDescription", description);
        o.addProperty("EventDetail", detail);
        o.addProperty("EventMoreDetail", moreDetail);
        return o;
    }

    private JsonObject inboxItem(String call, JsonObject leave, JsonObject staff) {
        String name = staff.get("firstname").getAsString() + " " + staff.get("surname").getAsString();
        String type = data.getAsJsonObject("leaveTypes").get(leave.get("leave_type_id").getAsString()).getAsString();
        JsonObject o = typed(call, null);
        o.add("hashCode", leave.get("id"));
        o.addProperty("summary", "Leave request: " + name + ", " + type + " from " + leave.get("start_date").getAsString());
        o.addProperty("detailHTML", "<table><tr><th>Employee</th><td>" + name + "</td></tr><tr><th>Leave</th><td>" + type
                + "</td></tr><tr><th>From</th><td>" + leave.get("start_date").getAsString() + "</td></tr><tr><th>To</th><td>"
                + leave.get("end_date").getAsString() + "</td></tr><tr><th>Days</th><td>" + leave.get("nb_unit").getAsString()
                + "</td></tr><tr><th>Reason</th><td>" + leave.get("reason").getAsString() + "</td></tr></table>");
        return o;
    }

    /** Half a day, or the weekdays from the start to the end date. */
    private static String units(JsonObject leave, boolean halfDay) {
        if (halfDay) {
            return "0.5";
        }
        double days = 0;
        LocalDate end = LocalDate.parse(leave.get("end_date").getAsString(), JSON_DATE);
        for (LocalDate day = LocalDate.parse(leave.get("start_date").getAsString(), JSON_DATE); !day.isAfter(end); day = day.plusDays(1)) {
            if (day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY) {
                days++;
            }
        }
        return String.valueOf(days);
    }

    private static double sum(JsonArray lines) {
        double total = 0;
        for (JsonElement line : lines) {
            total += line.getAsJsonObject().get("theValue").getAsDouble();
        }
        return total;
    }

    private static JsonObject typed(String call, JsonObject fields) {
        JsonObject o = new JsonObject();
        o.addProperty("type", call);
        if (fields != null) {
            for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
                o.add(field.getKey(), field.getValue());
            }
        }
        return o;
    }

    private JsonObject user(String login, String password) {
        for (JsonElement element : data.getAsJsonArray("employees")) {
            JsonObject e = element.getAsJsonObject();
            if (e.get("login").getAsString().equals(login) && e.get("password").getAsString().equals(password)) {
                return e;
            }
        }
        return null;
    }

    private JsonObject employee(int id) {
        for (JsonElement element : data.getAsJsonArray("employees")) {
            if (element.getAsJsonObject().get("employee_id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject clock(String number) {
        for (JsonElement element : data.getAsJsonArray("clocks")) {
            if (element.getAsJsonObject().get("clock_number").getAsString().equalsIgnoreCase(number)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private List<JsonObject> leaveOf(int employeeId) {
        return of("leave", employeeId);
    }

    private List<JsonObject> payslipsOf(int employeeId) {
        return of("payslips", employeeId);
    }

    private List<JsonObject> of(String table, int employeeId) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray(table)) {
            if (element.getAsJsonObject().get("employee_id").getAsInt() == employeeId) {
                rows.add(element.getAsJsonObject());
            }
        }
        return rows;
    }
}
