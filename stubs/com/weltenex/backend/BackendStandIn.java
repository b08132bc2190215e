package com.weltenex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for the app's backend: the one JSON endpoint that ApplicationConfiguration.WEBSERVICE_URL points at.
 * It is a small HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1 at a free port; point WEBSERVICE_URL at {@link #url()}.
 * Every request is a POSTed JSON object with an {@code action} plus the standard fields of JSONTask.putStandardValues;
 * the answer is one JSON object. It keeps its own in-memory store:
 * <ul>
 * <li>users (username, email, SHA1 hex of the password, profile fields); one demo user is seeded from the data file
 *     (login "demo" or "demo@example.com", password "demo1234"; its inbox starts with the data file's welcome message, and its
 *     notifications with one that names that message and those of the data file).
 *     {@code loginProfile} returns the full profile as LoginProfile reads it (profile_defaults of the data file, with partner,
 *     merged with the user's own fields); {@code signup} creates a user (a desired weight with its timeframe starts its weight
 *     loss course), {@code validate} checks usernames and signup codes,
 *     {@code forgotPassword} answers success for a known username or e-mail address (no mail is sent) and an error otherwise.
 *     {@code loginProfileUpdate} keeps the profile and goal fields, a new username, e-mail address or password (errors for a taken
 *     username or e-mail address) and answers the profile; {@code profileUpload} gives an upload_url on this server ({@value #PICTURES}
 *     and the user id) whose POSTed picture becomes the profile's image_url (a GET there shows it), or with operation delete removes it;
 *     {@code settings} keeps and answers the user's e-mail and push flags (both on at first); {@code loginProfileDelete} removes the user.
 *     Any other action with a wrong or missing username/password gets {@code {"error_reason":"login_failed"}}.</li>
 * <li>what the app pushes, per user: food eaten, activities taken, wellbeing, measurements, diary, goals, reminders (create/delete),
 *     smoking pattern and status (with the savings since the stop date: the cigarettes a day last reported as wellbeing value 11,
 *     at the data file's cigarette_price), mailbox messages, challenges (create/update/delete), notifications read, quiz results
 *     (getQuiz answers the last one with its score: its answers' points, for the body age with those BodyageTest counts from the profile),
 *     task status, food unit, push device token, favourites (create/delete/list), ratings ({@code rating} answers the entity's average over all users,
 *     {@code ratings} lists the averages). The list actions answer from that store. Incremental pulls (timestamp_updated_last) get
 *     the whole list in the same shape.
 *     A deleted food or activity entry is listed with its amount and fields (minutes) at 0, as the app deletes locally. The days
 *     of food eaten carry the field budget computed from the user's profile (height, weight, gender, age), its colour limits and
 *     what is left of it; the days of activities taken the bonus fields of their minutes by level and weight, and the bonus target.</li>
 * <li>per partner (every user here has the data file's one partner): the social groups with their members and the posts with
 *     their comments, starting with the data file's; {@code userStatusAdd} keeps a post (or, with parentid, a comment) and answers
 *     its group's posts as {@code userStatuses} does, {@code userStatusGroupAdd} creates a group with the user as its member,
 *     {@code userStatusGroupUserAdd}/{@code userStatusGroupUserRemove} add and remove the user.</li>
 * <li>static content (food and activity lists, articles, did-you-know, quizzes, recipes, videos, exercise guides, burn choices,
 *     goal and reminder details, help texts, signup questions, supervisors, task and score templates,
 *     predefined challenges, colleagues' profiles for loginProfiles, news) comes from the data file
 *     {@value #DATA_FILE} (read from that path, relative to the project root where Maven and surefire run).</li>
 * <li>the gallery: {@code listGallery} lists the pictures of the user's team, the data file's and those uploaded here:
 *     {@code pictureInfo} answers an upload_url on this server (under {@value #GALLERY}), whose POSTed picture joins the
 *     gallery (a GET there shows it).</li>
 * </ul>
 * {@code bulk} runs each inner action and answers it under its {@code response_key}. Unknown actions get an {@code Alert}.
 * It does not do: other users' activity (inbox replies, notifications, social scores and competition
 * points stay as the data file has them, the medal score excepted, which follows from the points and the medals; a challenge from
 * another user comes only from a test, through {@link #challengeFrom}), the exercise
 * bonus in the diet budget, resource files (no base_url), push messages (it only keeps the device token), cropping an uploaded picture (the app sends it cropped), and the direct
 * calls outside the login, signup and sync paths (goalUpdate, the reminder actions, updateUser, push, the social posts and groups and the settings screen's calls excepted).
 */
public class BackendStandIn {
	public static final String DATA_FILE = "stubs/com/weltenex/backend/backend-data.json";
	private static final String PICTURES = "/pictures/";

	private static final ZoneId COPENHAGEN = ZoneId.of("Europe/Copenhagen");
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
	private static final String[] FIELD_COLOURS = { "blue", "red", "yellow", "green", "purple" };
	/** ExerciseContent's weighting of a minute by the activity's level 0, 1 and 2. */
	private static final double[] LEVEL_WEIGHTING = { 189, 290, 400 };
	private static final int DAILY_BONUS = 5;

	private static class User {
		long id;
		String username;
		String email;
		String passwordSha1;
		byte[] picture;
		final JsonObject profile = new JsonObject();
		final Map<String, List<JsonObject>> lists = new HashMap<String, List<JsonObject>>();
		final JsonObject state = new JsonObject();

		List<JsonObject> list(String family) {
			List<JsonObject> list = lists.get(family);
			if (list == null) {
				list = new ArrayList<JsonObject>();
				lists.put(family, list);
			}
			return list;
		}
	}

	private final JsonObject data;
	private final List<User> users = new ArrayList<User>();
	/** The partner's groups with their members and posts with their comments (every user here has the data file's one partner). */
	private final JsonObject groups;
	private final JsonArray statuses;
	private long nextId = 1000;
	private HttpServer server;

	private static final String GALLERY = "/gallery/";
	/** Gallery pictures announced by pictureInfo that wait for their POST, and the posted pictures, by their path. */
	private final Map<String, JsonObject> galleryUploads = new HashMap<String, JsonObject>();
	private final Map<String, byte[]> galleryPictures = new HashMap<String, byte[]>();

	public BackendStandIn() throws IOException {
		this(Paths.get(DATA_FILE));
	}

	public BackendStandIn(Path dataFile) throws IOException {
		data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject demo = data.getAsJsonObject("demo_user").deepCopy();
		User user = newUser(demo.remove("username").getAsString(), demo.remove("email").getAsString(), sha1(demo.remove("password").getAsString()));
		if (demo.has("id")) {
			// the data file's groups name the demo user by this id
			user.id = demo.remove("id").getAsLong();
			nextId = Math.max(nextId, user.id + 1);
		}
		JsonElement inbox = demo.remove("inbox");
		JsonElement notifications = demo.remove("notifications");
		for (Map.Entry<String, JsonElement> e : demo.entrySet())
			user.profile.add(e.getKey(), e.getValue());
		for (JsonElement m : inbox.getAsJsonArray()) {
			JsonObject message = m.getAsJsonObject();
			// a supervisor's message comes with a notification that names it
			message.add("messageid", addMessage(user, "inbox", str(message, "subject"), str(message, "message"), lng(message, "supervisorid", 0), false).get("id"));
			notify(user, 3, 7, message);
		}
		for (JsonElement n : notifications.getAsJsonArray())
			notify(user, lng(n.getAsJsonObject(), "categoryid", 0), lng(n.getAsJsonObject(), "typeid", 0), n.getAsJsonObject().getAsJsonObject("object"));
		groups = content("userStatusGroups");
		statuses = content("userStatuses").getAsJsonArray("statuses");
	}

	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(GALLERY, exchange -> galleryPicture(exchange));
		server.createContext("/", exchange -> handle(exchange));
		server.createContext(PICTURES, exchange -> picture(exchange));
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** The endpoint URL to use as ApplicationConfiguration.WEBSERVICE_URL (only valid after start()). */
	public URL url() {
		try {
			return new URL("http", "127.0.0.1", server.getAddress().getPort(), "/plugins/client/json");
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** For tests: copies of what the user keeps in that family (e.g. "favorites", "ratings"). */
	public synchronized List<JsonObject> userData(String username, String family) {
		List<JsonObject> copies = new ArrayList<JsonObject>();
		for (JsonObject entry : findUser(username).list(family))
			copies.add(entry.deepCopy());
		return copies;
	}

	/** For tests: the push device token the user registered last, or null. */
	public synchronized String pushToken(String username) {
		return str(findUser(username).state, "push_device_token");
	}

	/** A gallery picture: the POST to the upload_url that pictureInfo gave adds the picture to the gallery, a GET shows it. */
	private void galleryPicture(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] picture;
		synchronized (this) {
			if ("POST".equals(exchange.getRequestMethod()) && galleryUploads.containsKey(path)) {
				galleryPictures.put(path, readAll(exchange.getRequestBody()));
				JsonObject uploaded = galleryUploads.remove(path);
				uploaded.addProperty("timestamp_created", System.currentTimeMillis());
				data.getAsJsonObject("content").getAsJsonObject("listGallery").getAsJsonArray("images").add(uploaded);
			}
			picture = galleryPictures.get(path);
		}
		if (picture == null)
			send(exchange, 404, "text/plain", new byte[0]);
		else
			send(exchange, 200, "image/jpeg", picture);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JsonObject answer;
		if (!"POST".equals(exchange.getRequestMethod())) {
			status = 405;
			answer = alert("POST a JSON object");
		} else {
			JsonElement request;
			try {
				request = JsonParser.parseString(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
			} catch (RuntimeException e) {
				request = null;
			}
			if (request == null || !request.isJsonObject()) {
				status = 400;
				answer = alert("The body is not a JSON object");
			} else {
				try {
					answer = answer(request.getAsJsonObject());
				} catch (RuntimeException e) {
					status = 500;
					answer = alert("Invalid request: " + e);
				}
			}
		}
		send(exchange, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A user's profile picture: the POST to the upload_url that profileUpload gave keeps it and puts it in the profile, a GET shows it. */
	private void picture(HttpExchange exchange) throws IOException {
		byte[] picture = null;
		synchronized (this) {
			for (User user : users)
				if (exchange.getRequestURI().getPath().equals(PICTURES + user.id)) {
					if ("POST".equals(exchange.getRequestMethod())) {
						user.picture = readAll(exchange.getRequestBody());
						user.profile.addProperty("image_url", pictureUrl(PICTURES + user.id));
					}
					picture = user.picture;
				}
		}
		if (picture == null)
			send(exchange, 404, "text/plain", new byte[0]);
		else
			send(exchange, 200, "image/jpeg", picture);
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The address on this server of a picture under that path. */
	private String pictureUrl(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public synchronized JsonObject answer(JsonObject request) {
		String action = str(request, "action");
		if ("loginProfile".equals(action)) {
			User user = authenticate(request);
			return user == null ? loginFailed() : profileOf(user);
		}
		if ("signupQuestions".equals(action))
			return content(action);
		if ("validate".equals(action))
			return validate(request);
		if ("signup".equals(action))
			return signup(request);
		if ("forgotPassword".equals(action))
			return forgotPassword(request);

		User user = authenticate(request);
		if (user == null)
			return loginFailed();
		if ("bulk".equals(action)) {
			JsonObject answer = new JsonObject();
			for (JsonElement inner : request.getAsJsonArray("actions")) {
				JsonObject innerRequest = inner.getAsJsonObject();
				answer.add(str(innerRequest, "response_key"), perform(user, innerRequest));
			}
			answer.add("deviceId", request.get("deviceId"));
			return answer;
		}
		JsonElement answer = perform(user, request);
		return answer.isJsonObject() ? answer.getAsJsonObject() : alert("Nothing found for " + action);
	}

	/** Runs one action for a logged-in user; every object answer carries timestamp_updated_last (now). */
	private JsonElement perform(User user, JsonObject request) {
		JsonElement answer;
		try {
			answer = dispatch(user, str(request, "action"), request);
		} catch (RuntimeException e) {
			answer = alert("Invalid request: " + e);
		}
		if (answer.isJsonObject() && !answer.getAsJsonObject().has("timestamp_updated_last"))
			answer.getAsJsonObject().addProperty("timestamp_updated_last", System.currentTimeMillis());
		return answer;
	}

	private JsonElement dispatch(User user, String action, JsonObject request) {
		switch (action == null ? "" : action) {
		case "articlesExtended":
			return content("articles");
		case "listQuizzes2":
			return listQuizzes(str(request, "type"));
		case "getQuiz":
			return getQuiz(user, str(request, "type"));
		case "foodEatenUpdate":
			return foodEatenUpdate(user, request);
		case "foodEatenList2":
			return foodEatenDays(user);
		case "activitiesTakenUpdate":
			return activitiesTakenUpdate(user, request);
		case "activitiesTakenList2":
			return activitiesTakenDays(user);
		case "reportWellbeing":
			for (JsonElement day : request.getAsJsonArray("days"))
				for (JsonElement w : day.getAsJsonObject().getAsJsonArray("wellbeings"))
					report(user.list("wellbeing"), lng(day.getAsJsonObject(), "timestamp", 0), w.getAsJsonObject());
			return new JsonObject();
		case "listWellbeing":
			return days(user.list("wellbeing"), "timestamp_day", "wellbeings", 0);
		case "reportMeasurements":
			for (JsonElement day : request.getAsJsonArray("days"))
				for (JsonElement m : day.getAsJsonObject().getAsJsonArray("measurements"))
					report(user.list("measurements"), midnight(lng(m.getAsJsonObject(), "timestamp_added", 0)), m.getAsJsonObject());
			return days(user.list("measurements"), "timestamp_day", "measurements", 0);
		case "listMeasurements":
			return days(user.list("measurements"), "timestamp_day", "measurements", lng(request, "start", 0));
		case "diaryUpdate":
			return diaryUpdate(user, request);
		case "diaryList":
			return listOf(user, "diary", "diary");
		case "goalUpdate":
			return goalUpdate(user, request);
		case "goalList":
			return listOf(user, "goals", "goals");
		case "reminderUpdate":
			return reminderUpdate(user, request);
		case "reminderList":
			return listOf(user, "reminders", "reminders");
		case "smokingPatternUpdate":
			return smokingPatternUpdate(user, request);
		case "smokingPatternList":
			return listInto(content(action), user, "smoking", "smoking");
		case "smokingSettings":
			user.state.addProperty("smoking_status", lng(request, "id", 0));
			user.state.addProperty("smoking_timestamp_day", lng(request, "timestamp_day", 0));
			user.state.addProperty("smoking_timestamp_modified", System.currentTimeMillis());
			return smokingStatus(user);
		case "smokingStatus":
			return smokingStatus(user);
		case "messagesListInbox":
			return messages(user, "inbox");
		case "messagesListSent":
			return messages(user, "sent");
		case "messageCreate":
			return idAnswer(addMessage(user, "sent", str(request, "subject"), str(request, "message"), lng(request, "supervisorid", 0), true));
		case "messageReply": {
			JsonObject original = find(user.list("messages"), "id", lng(request, "id", -1));
			if (original == null)
				return alert("Unknown message");
			return idAnswer(addMessage(user, "sent", "Re: " + str(original, "subject"), str(request, "message"), lng(original, "supervisorid", 0), true));
		}
		case "messageRead":
		case "messageDelete": {
			JsonObject message = find(user.list("messages"), "id", lng(request, "id", -1));
			if (message == null)
				return alert("Unknown message");
			if ("messageRead".equals(action))
				message.addProperty("read", true);
			else
				user.list("messages").remove(message);
			return idAnswer(message);
		}
		case "cChallengeList":
			return challenges(user);
		case "loginProfiles":
			return loginProfiles(lngs(request, "ids"));
		case "userStatusGroups":
			return groups.deepCopy();
		case "userStatuses":
			return userStatuses(lng(request, "groupid", -1));
		case "userStatusAdd": {
			JsonObject status = request.getAsJsonObject("status").deepCopy();
			status.addProperty("id", nextId++);
			status.addProperty("userid", user.id);
			status.addProperty("timestamp_added", System.currentTimeMillis());
			statuses.add(status);
			return userStatuses(lng(status, "groupid", -1));
		}
		case "userStatusGroupAdd":
			return userStatusGroupAdd(user, request);
		case "userStatusGroupUserAdd":
		case "userStatusGroupUserRemove": {
			JsonObject group = find(groups.getAsJsonArray("groups"), "id", lng(request, "id", -1));
			if (group == null)
				return alert("Unknown group");
			group.getAsJsonArray("users").remove(new JsonPrimitive(user.id));
			if ("userStatusGroupUserAdd".equals(action))
				group.getAsJsonArray("users").add(user.id);
			group.addProperty("timestamp_modified", System.currentTimeMillis());
			return success(true);
		}
		case "listGallery":
			return listGallery(user);
		case "pictureInfo":
			return pictureInfo(user, request);
		case "cChallengeUpdate":
			return challengeUpdate(user, request);
		case "listNotifications":
		case "notificationsRead":
			return notifications(user, action, request);
		case "quizResults": {
			JsonObject result = request.deepCopy();
			result.remove("action");
			result.remove("response_key");
			user.list("quizResults").add(result);
			return success(true);
		}
		case "getTask": {
			JsonObject task = content(action);
			task.addProperty("userid", user.id);
			String key = "task_status_" + lng(task, "id", 0);
			if (user.state.has(key)) {
				task.add("status", user.state.get(key));
				task.add("timestamp_modified", user.state.get(key + "_modified"));
			}
			return task;
		}
		case "reportTask":
			user.state.addProperty("task_status_" + lng(request, "id", 0), lng(request, "status", 0));
			user.state.addProperty("task_status_" + lng(request, "id", 0) + "_modified", System.currentTimeMillis());
			return success(true);
		case "userSocialScores": {
			JsonObject scores = content(action);
			scores.addProperty("userid", user.id);
			scores.addProperty("timestamp_modified", System.currentTimeMillis());
			// the medal reached: the order_by (the app's medal score) of the highest medal whose points the user has
			long medal = 0;
			for (JsonElement m : scores.getAsJsonArray("medals"))
				if (lng(m.getAsJsonObject(), "point", 0) <= lng(scores, "points_personal_total", 0))
					medal = Math.max(medal, lng(m.getAsJsonObject(), "order_by", 0));
			scores.addProperty("medals_score", medal);
			return scores;
		}
		case "rating":
			entityEntry(user.list("ratings"), request).addProperty("rating", lng(request, "rating", 0));
			return find(ratings(lng(request, "entitycode", 0)).getAsJsonArray("ratings"), "id", lng(request, "entityid", 0));
		case "ratings":
			return ratings(lng(request, "entitycode", 0));
		case "favorite":
			return favorite(user, request);
		case "updateUser":
			user.profile.addProperty("food_unit", str(request, "food_unit"));
			return success(true);
		case "loginProfileUpdate":
			return loginProfileUpdate(user, request);
		case "profileUpload": {
			if (!"delete".equals(str(request, "operation"))) {
				JsonObject answer = new JsonObject();
				answer.addProperty("upload_url", pictureUrl(PICTURES + user.id));
				return answer;
			}
			user.picture = null;
			user.profile.remove("image_url");
			return success(true);
		}
		case "loginProfileDelete":
			users.remove(user);
			return success(true);
		case "settings": {
			JsonObject settings = new JsonObject();
			for (String flag : new String[] { "email", "push" }) {
				if (request.has(flag))
					user.state.add("settings_" + flag, request.get(flag));
				settings.addProperty(flag, !user.state.has("settings_" + flag) || user.state.get("settings_" + flag).getAsBoolean());
			}
			return settings;
		}
		case "push":
			user.state.addProperty("push_device_token", str(request, "push_device_token"));
			return success(true);
		case "competitionType":
		case "competition":
		case "competitionTeam":
		case "competitionEntry":
		case "competitionActivity": {
			if (!"list".equals(str(request, "operation")))
				return alert("Only operation list is supported");
			JsonObject answer = content(action);
			JsonArray ids = new JsonArray();
			for (Map.Entry<String, JsonElement> e : answer.entrySet())
				for (JsonElement item : e.getValue().getAsJsonArray())
					ids.add(item.getAsJsonObject().get("id"));
			answer.add("ids", ids);
			return answer;
		}
		default:
			// plain static content: listActivities2, burnChoices, articles, didYouKnow, exerciseGuides, listFood, genericList,
			// goalDetails, reminderDetails, listVejledning, recipes, listTests, videos, signupQuestions, listSupervisors, getNews
			if (action != null && data.getAsJsonObject("content").has(action))
				return content(action);
			return alert("Unknown action: " + action);
		}
	}

	// region Users, login and signup

	private User newUser(String username, String email, String passwordSha1) {
		User user = new User();
		user.id = nextId++;
		user.username = username;
		user.email = email;
		user.passwordSha1 = passwordSha1;
		users.add(user);
		return user;
	}

	private User findUser(String usernameOrEmail) {
		for (User user : users)
			if (usernameOrEmail != null && (usernameOrEmail.equalsIgnoreCase(user.username) || usernameOrEmail.equalsIgnoreCase(user.email)))
				return user;
		return null;
	}

	private User authenticate(JsonObject request) {
		User user = findUser(str(request, "username"));
		String password = str(request, "password");
		return user != null && password != null && password.equalsIgnoreCase(user.passwordSha1) ? user : null;
	}

	private JsonObject profileOf(User user) {
		JsonObject profile = data.getAsJsonObject("profile_defaults").deepCopy();
		for (Map.Entry<String, JsonElement> e : user.profile.entrySet())
			profile.add(e.getKey(), e.getValue().deepCopy());
		profile.addProperty("id", user.id);
		profile.addProperty("name", user.username);
		profile.addProperty("email", user.email);
		return profile;
	}

	private JsonObject validate(JsonObject request) {
		JsonArray errors = new JsonArray();
		String username = str(request, "username");
		if (username != null && findUser(username) != null)
			errors.add(error("brugernavn", "Brugernavnet er optaget"));
		if (request.has("signup_code") && !knownSignupCode(str(request, "signup_code")))
			errors.add(error("signup_code", "Ukendt kode"));
		return errors.size() > 0 ? errorsAnswer(errors) : success(true);
	}

	private JsonObject signup(JsonObject request) {
		String username = str(request, "username");
		String email = str(request, "email");
		if (username == null || username.isEmpty())
			username = email;
		JsonArray errors = new JsonArray();
		if (username == null || username.isEmpty())
			errors.add(error("brugernavn", "Angiv et brugernavn"));
		else if (findUser(username) != null)
			errors.add(error("brugernavn", "Brugernavnet er optaget"));
		if (email != null && !email.isEmpty() && findUser(email) != null)
			errors.add(error("email", "E-mailadressen er allerede i brug"));
		if (str(request, "password") == null || str(request, "password").isEmpty())
			errors.add(error("password", "Angiv en adgangskode"));
		if (request.has("signup_code") && !knownSignupCode(str(request, "signup_code")))
			errors.add(error("signup_code", "Ukendt kode"));
		if (errors.size() > 0)
			return errorsAnswer(errors);

		User user = newUser(username, email == null ? "" : email, str(request, "password").toLowerCase());
		String[] fields = { "firstname", "lastname", "mobile", "birthday", "gender", "height", "weight", "goal", "motivation",
				"desired_weight", "timeframe", "smoking", "sober_date", "teamid", "user_type" };
		for (String field : fields)
			if (request.has(field) && !request.get(field).isJsonNull())
				user.profile.add(field, request.get(field));
		if (request.has("weight"))
			user.profile.add("weight_loss_start_weight", request.get("weight"));
		// a desired weight with its timeframe starts the weight loss course now, as a new timeframe in loginProfileUpdate does
		if (user.profile.has("desired_weight") && user.profile.has("timeframe"))
			user.profile.addProperty("timestamp_modified_weight_lost", System.currentTimeMillis());
		return success(true);
	}

	/**
	 * Keeps the profile fields, goal fields, new password, username and e-mail address sent; a taken username or e-mail address
	 * gets errors and changes nothing. A new timeframe starts the weight loss course now. Answers the profile as loginProfile does.
	 */
	private JsonObject loginProfileUpdate(User user, JsonObject request) {
		String username = str(request, "new_username");
		String email = str(request, "email");
		JsonArray errors = new JsonArray();
		if (findUser(username) != null && findUser(username) != user)
			errors.add(error("brugernavn", "Brugernavnet er optaget"));
		if (findUser(email) != null && findUser(email) != user)
			errors.add(error("email", "E-mailadressen er allerede i brug"));
		if (errors.size() > 0)
			return errorsAnswer(errors);

		for (String field : new String[] { "firstname", "lastname", "mobile", "birthday", "smoking", "goal", "motivation", "desired_weight", "timeframe" })
			if (request.has(field) && !request.get(field).isJsonNull())
				user.profile.add(field, request.get(field));
		if (request.has("timeframe")) {
			user.profile.addProperty("timestamp_modified_weight_lost", System.currentTimeMillis());
			user.profile.add("weight_loss_start_weight", user.profile.get("weight"));
		}
		if (username != null)
			user.username = username;
		if (email != null)
			user.email = email;
		if (request.has("new_password"))
			user.passwordSha1 = str(request, "new_password").toLowerCase();
		return profileOf(user);
	}

	/** A known username or e-mail address gets success (the stand-in sends no mail), an unknown one an error. */
	private JsonObject forgotPassword(JsonObject request) {
		if (findUser(str(request, "username")) != null)
			return success(true);
		JsonArray errors = new JsonArray();
		errors.add(error("username", "Ukendt brugernavn eller e-mailadresse"));
		return errorsAnswer(errors);
	}

	private boolean knownSignupCode(String code) {
		for (JsonElement known : data.getAsJsonArray("signup_codes"))
			if (known.getAsString().equalsIgnoreCase(code))
				return true;
		return false;
	}

	// endregion

	// region Static content

	private JsonObject content(String action) {
		return data.getAsJsonObject("content").getAsJsonObject(action).deepCopy();
	}

	private JsonObject listQuizzes(String type) {
		JsonObject answer = content("listQuizzes2");
		JsonArray groups = new JsonArray();
		for (JsonElement group : answer.getAsJsonArray("groups"))
			if (group.getAsJsonObject().get("type").getAsString().equals(type))
				groups.add(group);
		answer.add("groups", groups);
		return answer;
	}

	/** The quiz of that type with the user's last answers and score, or JSON null when there is no such quiz. */
	private JsonElement getQuiz(User user, String type) {
		JsonObject quizzes = content("getQuiz");
		if (type == null || !quizzes.has(type))
			return JsonNull.INSTANCE;
		JsonObject quiz = quizzes.getAsJsonObject(type);
		JsonObject last = null;
		for (JsonObject result : user.list("quizResults"))
			if (type.equals(str(result, "type")))
				last = result;
		if (last != null) {
			JsonArray questionIds = new JsonArray();
			JsonArray answerIds = new JsonArray();
			int score = 0;
			int maxScore = 0;
			for (JsonElement a : last.getAsJsonArray("answers")) {
				long questionId = lng(a.getAsJsonObject(), "questionId", 0);
				long answerId = lng(a.getAsJsonObject(), "answerId", 0);
				questionIds.add(questionId);
				answerIds.add(answerId);
				JsonObject question = find(quiz.getAsJsonArray("questions"), "questionId", questionId);
				if (question != null) {
					int best = 0;
					for (JsonElement answer : question.getAsJsonArray("answers")) {
						int points = (int) lng(answer.getAsJsonObject(), "points", 0);
						best = Math.max(best, points);
						if (lng(answer.getAsJsonObject(), "answerId", -1) == answerId)
							score += points;
					}
					maxScore += best;
				}
			}
			JsonObject userAnswers = new JsonObject();
			userAnswers.add("questionIds", questionIds);
			userAnswers.add("answerIds", answerIds);
			quiz.add("user_answers", userAnswers);
			quiz.addProperty("user_timestamp", lng(last, "timestamp_finished", 0));
			quiz.addProperty("last_score_timestamp", lng(last, "timestamp_finished", 0));
			// the body age's score is its point years (BodyageTest.calculatePointYears), which has no percent
			if ("BODYAGE".equals(type))
				score += bodyagePoints(profileOf(user));
			else
				quiz.addProperty("last_score_percent", maxScore == 0 ? 0 : 100.0 * score / maxScore);
			quiz.addProperty("last_score", score);
		}
		return quiz;
	}

	private JsonObject findStaticItem(String action, String itemsKey, long id) {
		for (JsonElement category : content(action).getAsJsonArray("categories")) {
			JsonObject item = find(category.getAsJsonObject().getAsJsonArray(itemsKey), "id", id);
			if (item != null)
				return item;
		}
		return null;
	}

	// endregion

	// region User data

	private JsonObject foodEatenUpdate(User user, JsonObject request) {
		String operation = str(request, "operation");
		JsonObject entry = "add".equals(operation) ? null : find(user.list("food"), "list_id", lng(request, "id", -1));
		if (entry == null && !"add".equals(operation))
			return failure("Unknown food entry");
		long now = System.currentTimeMillis();
		if ("delete".equals(operation)) {
			// as the app's own delete (KostContent.removeFoodEaten): the entry counts no more in its day
			entry.addProperty("timestamp_deleted", now);
			entry.addProperty("amount", 0);
			for (String field : FIELD_COLOURS)
				entry.addProperty(field, 0);
		} else {
			JsonObject food = findStaticItem("listFood", "items", entry == null ? lng(request, "food_id", 0) : lng(entry, "id", 0));
			if (food == null)
				return failure("Unknown food");
			if (entry == null)
				entry = newEntry(user.list("food"), "list_id");
			double amount = dbl(request, "amount", 0);
			entry.add("id", food.get("id"));
			entry.addProperty("amount", amount);
			for (String field : FIELD_COLOURS)
				entry.addProperty(field, dbl(food, field, 0) * amount);
			entry.addProperty("timestamp_created", lng(request, "timestamp_created", now));
			entry.addProperty("timestamp_added", lng(request, "timestamp_added", midnight(now)));
		}
		entry.addProperty("timestamp_modified", now);
		return successWith(entry);
	}

	private JsonObject activitiesTakenUpdate(User user, JsonObject request) {
		String operation = str(request, "operation");
		JsonObject entry = "add".equals(operation) ? null : find(user.list("activities"), "list_id", lng(request, "id", -1));
		if (entry == null && !"add".equals(operation))
			return failure("Unknown activity entry");
		long now = System.currentTimeMillis();
		if ("delete".equals(operation)) {
			// as the app's own delete (ExerciseContent.removeActivitiesTaken)
			entry.addProperty("timestamp_deleted", now);
			entry.addProperty("minutes", 0);
		} else {
			JsonObject activity = findStaticItem("listActivities2", "items", lng(request, "activity_id", 0));
			if (activity == null)
				return failure("Unknown activity");
			if (entry == null)
				entry = newEntry(user.list("activities"), "list_id");
			entry.add("id", activity.get("id"));
			entry.add("level", activity.get("level"));
			entry.addProperty("minutes", dbl(request, "minutes", 0));
			entry.addProperty("timestamp_created", lng(request, "timestamp_created", now));
			entry.addProperty("timestamp_added", lng(request, "timestamp_added", midnight(now)));
			for (String field : new String[] { "probability", "speed_average", "steps", "distance", "timestamp_start", "timestamp_end", "repetitions" })
				if (request.has(field))
					entry.add(field, request.get(field));
		}
		entry.addProperty("timestamp_modified", now);
		return successWith(entry);
	}

	/**
	 * The food days with the day totals: the field budget ({@code daily}) from the user's profile and its colour limits,
	 * and {@code dailyLeft}, the budget less the fields eaten that day (as KostContent sums them).
	 */
	private JsonObject foodEatenDays(User user) {
		JsonObject answer = days(user.list("food"), "timestamp_added", "foodEaten", 0);
		long daily = dailyFields(profileOf(user));
		for (JsonElement d : answer.getAsJsonArray("days")) {
			JsonObject day = d.getAsJsonObject();
			double eaten = 0;
			for (JsonElement e : day.getAsJsonArray("foodEaten"))
				for (String field : FIELD_COLOURS)
					eaten += dbl(e.getAsJsonObject(), field, 0);
			day.addProperty("daily", daily);
			day.addProperty("dailyLeft", daily - eaten);
			// the app's standard limits (KostContent: 5 blue at least and 10 red/purple at most of 30) in proportion
			day.addProperty("minimumBlue", Math.round(daily / 6.0));
			day.addProperty("maximumRedPurple", Math.round(daily / 3.0));
		}
		return answer;
	}

	/**
	 * The daily field budget: the personal energy need, which the signup computes from height, weight, gender and age
	 * (the day's resting energy use as BurnTableContent computes it, the mean of Harris-Benedict and FAO/WHO), in fields of 250 kJ.
	 */
	private static long dailyFields(JsonObject profile) {
		double weight = dbl(profile, "weight", 0);
		double height = dbl(profile, "height", 0);
		double heightM = height / 100;
		int age = age(profile);
		double harrisBenedict, fao;
		if ("male".equalsIgnoreCase(str(profile, "gender"))) {
			harrisBenedict = 66.5 + 13.75 * weight + 5.003 * height - 6.775 * age;
			fao = age <= 18 ? 16.6 * weight + 77 * heightM + 572 : age <= 30 ? 15.4 * weight - 27 * heightM + 717
					: age <= 60 ? 11.3 * weight + 16 * heightM + 901 : 8.8 * weight + 1128 * heightM - 1071.0;
		} else {
			harrisBenedict = 655.1 + 9.563 * weight + 1.85 * height - 4.676 * age;
			fao = age <= 18 ? 7.4 * weight + 482 * heightM + 217 : age <= 30 ? 13.3 * weight + 334 * heightM + 35
					: age <= 60 ? 8.7 * weight - 25 * heightM + 865 : 9.2 * weight + 637 * heightM - 302;
		}
		return Math.round((harrisBenedict + fao) / 2 * 4.184 / 250);
	}

	/** The age in whole years now, as LoginProfile.getAge. */
	private static int age(JsonObject profile) {
		return Period.between(Instant.ofEpochMilli(lng(profile, "birthday", 0)).atZone(COPENHAGEN).toLocalDate(), LocalDate.now(COPENHAGEN)).getYears();
	}

	/** The point years that BodyageTest counts from the profile: by age, gender and the kilograms over a BMI of 25. */
	private static int bodyagePoints(JsonObject profile) {
		int age = age(profile);
		double overweight = dbl(profile, "weight", 0) - 25 * Math.pow(dbl(profile, "height", 0) / 100, 2);
		return (age >= 51 ? 4 : age >= 30 ? 2 : 0) + ("male".equalsIgnoreCase(str(profile, "gender")) ? -3 : 4)
				+ (overweight > 22.5 ? -8 : overweight > 13.5 ? -4 : overweight >= 4.5 ? -2 : 0);
	}

	/**
	 * The activity days with the day totals as ExerciseContent computes them: the bonus fields of the day's minutes by the
	 * weighting of their level and the user's weight ({@code weightj}, the profile's weight), and the day's bonus target.
	 */
	private JsonObject activitiesTakenDays(User user) {
		JsonObject answer = days(user.list("activities"), "timestamp_added", "activitiesTaken", 0);
		double weight = dbl(profileOf(user), "weight", 0);
		for (JsonElement d : answer.getAsJsonArray("days")) {
			JsonObject day = d.getAsJsonObject();
			double bonus = 0;
			for (JsonElement e : day.getAsJsonArray("activitiesTaken"))
				bonus += dbl(e.getAsJsonObject(), "minutes", 0) * LEVEL_WEIGHTING[(int) lng(e.getAsJsonObject(), "level", 0)] * weight / 187500.0;
			day.addProperty("bonusblocks", bonus);
			day.addProperty("weightj", weight);
			// "du kan højst optjene 5 bonusfelter om dagen"; the dashboard recommends 5 a day
			day.addProperty("daily", DAILY_BONUS);
			day.addProperty("daily_planned", DAILY_BONUS);
			day.addProperty("daily_label_suffix", "bonus");
		}
		return answer;
	}

	/** Keeps one value per value_id and day (as the app does locally), replacing an earlier one. */
	private void report(List<JsonObject> list, long day, JsonObject value) {
		JsonObject entry = null;
		for (JsonObject e : list)
			if (lng(e, "timestamp_day", 0) == day && lng(e, "value_id", 0) == lng(value, "value_id", -1))
				entry = e;
		if (entry == null) {
			entry = newEntry(list, "list_id");
			entry.addProperty("timestamp_day", day);
			entry.add("value_id", value.get("value_id"));
		}
		entry.add("value", value.get("value"));
		entry.addProperty("timestamp_added", lng(value, "timestamp_added", System.currentTimeMillis()));
	}

	private JsonObject diaryUpdate(User user, JsonObject request) {
		String operation = str(request, "operation");
		long now = System.currentTimeMillis();
		JsonObject entry;
		if ("create".equals(operation)) {
			entry = newEntry(user.list("diary"), "id");
			entry.addProperty("timestamp_created", lng(request, "timestamp_created", now));
		} else {
			entry = find(user.list("diary"), "id", lng(request, "id", -1));
		}
		if (entry == null)
			return listInto(alert("Unknown diary entry"), user, "diary", "diary");
		if ("delete".equals(operation))
			entry.addProperty("timestamp_deleted", now);
		else
			entry.addProperty("text", str(request, "text"));
		entry.addProperty("timestamp_modified", now);
		return listOf(user, "diary", "diary");
	}

	private JsonObject goalUpdate(User user, JsonObject request) {
		String operation = str(request, "operation");
		long now = System.currentTimeMillis();
		if ("create".equals(operation)) {
			JsonObject duration = find(content("goalDetails").getAsJsonArray("duration_options"), "id", lng(request, "duration", -1));
			if (duration == null)
				return alert("Unknown duration");
			JsonObject goal = newEntry(user.list("goals"), "id");
			goal.addProperty("text", str(request, "text"));
			goal.addProperty("status", 0);
			goal.addProperty("timestamp_created", now);
			goal.addProperty("timestamp_end", now + lng(duration, "days", 0) * DAY_MILLIS);
			goal.addProperty("timestamp_modified", now);
			return new JsonObject();
		}
		JsonObject goal = find(user.list("goals"), "id", lng(request, "id", -1));
		if (goal == null)
			return alert("Unknown goal");
		if ("delete".equals(operation))
			goal.addProperty("timestamp_deleted", now);
		else {
			long status = lng(request, "status", 0);
			goal.addProperty("status", status);
			if (status != 0)
				goal.addProperty("timestamp_completed", now);
		}
		goal.addProperty("timestamp_modified", now);
		return new JsonObject();
	}

	private JsonObject reminderUpdate(User user, JsonObject request) {
		long now = System.currentTimeMillis();
		JsonObject reminder;
		if ("create".equals(str(request, "operation"))) {
			JsonObject repetition = find(content("reminderDetails").getAsJsonArray("repetition_options"), "id", lng(request, "repetition", -1));
			if (repetition == null)
				return alert("Unknown repetition");
			reminder = newEntry(user.list("reminders"), "id");
			for (String field : new String[] { "text", "category_id", "repetition", "timestamp" })
				reminder.add(field, request.get(field));
			reminder.add("repetition_string", repetition.get("text"));
			reminder.addProperty("timestamp_created", now);
		} else {
			reminder = find(user.list("reminders"), "id", lng(request, "id", -1));
			if (reminder == null)
				return alert("Unknown reminder");
			reminder.addProperty("timestamp_deleted", now);
		}
		reminder.addProperty("timestamp_modified", now);
		return listOf(user, "reminders", "reminders");
	}

	private JsonObject smokingPatternUpdate(User user, JsonObject request) {
		long now = System.currentTimeMillis();
		if ("create".equals(str(request, "operation"))) {
			JsonObject cigarette = newEntry(user.list("smoking"), "id");
			for (String field : new String[] { "placeid", "mood", "necessityid", "timestamp_smoked" })
				cigarette.add(field, request.get(field));
			cigarette.addProperty("timestamp_created", now);
			cigarette.addProperty("timestamp_modified", now);
		} else {
			JsonObject cigarette = find(user.list("smoking"), "id", lng(request, "id", -1));
			if (cigarette == null)
				return alert("Unknown cigarette");
			cigarette.addProperty("timestamp_deleted", now);
			cigarette.addProperty("timestamp_modified", now);
		}
		return listInto(content("smokingPatternList"), user, "smoking", "smoking");
	}

	private JsonObject smokingStatus(User user) {
		JsonObject status = content("smokingStatus");
		if (user.state.has("smoking_status")) {
			status.add("status", user.state.get("smoking_status"));
			status.add("timestamp_day", user.state.get("smoking_timestamp_day"));
			status.add("timestamp_goal_started", user.state.get("smoking_timestamp_day"));
			status.add("timestamp_modified", user.state.get("smoking_timestamp_modified"));
			if (lng(user.state, "smoking_status", 0) == 2) {
				// the days since the stop date times the cigarettes a day last reported (wellbeing value 11)
				JsonObject perDay = null;
				for (JsonObject w : user.list("wellbeing"))
					if (lng(w, "value_id", 0) == 11 && (perDay == null || lng(w, "timestamp_day", 0) >= lng(perDay, "timestamp_day", 0)))
						perDay = w;
				long days = Math.max(0, ChronoUnit.DAYS.between(Instant.ofEpochMilli(lng(user.state, "smoking_timestamp_day", 0)).atZone(COPENHAGEN).toLocalDate(),
						Instant.now().atZone(COPENHAGEN).toLocalDate()));
				long cigarettes = perDay == null ? 0 : days * lng(perDay, "value", 0);
				status.addProperty("savings_cigarets", cigarettes);
				status.addProperty("savings_money", cigarettes * data.get("cigarette_price").getAsDouble());
			}
		}
		return status;
	}

	private JsonObject addMessage(User user, String folder, String subject, String text, long supervisorId, boolean read) {
		long now = System.currentTimeMillis();
		JsonObject message = newEntry(user.list("messages"), "id");
		message.addProperty("folder", folder);
		message.addProperty("read", read);
		message.addProperty("subject", subject);
		message.addProperty("message", text);
		message.addProperty("text", text);
		message.addProperty("supervisorid", supervisorId);
		message.addProperty("type", 0);
		message.addProperty("timestamp_created", now);
		message.addProperty("timestamp", DateTimeFormatter.ofPattern("dd-MM-yyyy").format(Instant.ofEpochMilli(now).atZone(COPENHAGEN)));
		return message;
	}

	private JsonObject messages(User user, String folder) {
		JsonArray messages = new JsonArray();
		for (JsonObject message : user.list("messages"))
			if (folder.equals(str(message, "folder")))
				messages.add(message.deepCopy());
		JsonObject answer = new JsonObject();
		answer.add("messages", messages);
		return answer;
	}

	private JsonObject challenges(User user) {
		JsonObject answer = listOf(user, "cchallenges", "cchallenges");
		answer.addProperty("timestamp_monday_midnight", Instant.now().atZone(COPENHAGEN).toLocalDate()
				.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay(COPENHAGEN).toInstant().toEpochMilli());
		return answer;
	}

	private JsonObject challengeUpdate(User user, JsonObject request) {
		String operation = str(request, "operation");
		if ("create".equals(operation)) {
			addChallenge(user, user.id, lng(request, "receiverid", 0), str(request, "text"));
			return challenges(user);
		}
		JsonObject challenge = find(user.list("cchallenges"), "id", lng(request, "id", -1));
		if (!"update".equals(operation) && !"delete".equals(operation))
			return alert("Operation not supported: " + operation);
		if (challenge == null)
			return alert("Unknown challenge");
		long now = System.currentTimeMillis();
		if ("delete".equals(operation))
			challenge.addProperty("timestamp_deleted", now);
		else
			challenge.addProperty("status", lng(request, "status", 0));
		challenge.addProperty("timestamp_modified", now);
		return challenges(user);
	}

	/** The user's entry for the request's entitycode and entityid, made when there is none. */
	private JsonObject entityEntry(List<JsonObject> list, JsonObject request) {
		for (JsonObject entry : list)
			if (lng(entry, "entitycode", 0) == lng(request, "entitycode", -1) && lng(entry, "entityid", 0) == lng(request, "entityid", -1))
				return entry;
		JsonObject entry = newEntry(list, "id");
		entry.add("entitycode", request.get("entitycode"));
		entry.add("entityid", request.get("entityid"));
		return entry;
	}

	/** {ratings: [{id, rating}]}: per entity of that code, the average of all users' ratings. */
	private JsonObject ratings(long entityCode) {
		TreeMap<Long, double[]> sums = new TreeMap<Long, double[]>();
		for (User u : users)
			for (JsonObject rating : u.list("ratings"))
				if (lng(rating, "entitycode", 0) == entityCode) {
					long id = lng(rating, "entityid", 0);
					if (!sums.containsKey(id))
						sums.put(id, new double[2]);
					sums.get(id)[0] += dbl(rating, "rating", 0);
					sums.get(id)[1]++;
				}
		JsonArray ratings = new JsonArray();
		for (Map.Entry<Long, double[]> e : sums.entrySet()) {
			JsonObject rating = new JsonObject();
			rating.addProperty("id", e.getKey());
			rating.addProperty("rating", e.getValue()[0] / e.getValue()[1]);
			ratings.add(rating);
		}
		JsonObject answer = new JsonObject();
		answer.add("ratings", ratings);
		return answer;
	}

	private JsonObject favorite(User user, JsonObject request) {
		String operation = str(request, "operation");
		if ("list".equals(operation)) {
			JsonArray favorites = new JsonArray();
			for (JsonObject favorite : user.list("favorites"))
				if (lng(favorite, "entitycode", 0) == lng(request, "entitycode", -1))
					favorites.add(favorite.deepCopy());
			JsonObject answer = new JsonObject();
			answer.add("favorites", favorites);
			return answer;
		}
		if (!"create".equals(operation) && !"delete".equals(operation))
			return alert("Operation not supported: " + operation);
		long now = System.currentTimeMillis();
		JsonObject favorite = entityEntry(user.list("favorites"), request);
		if ("create".equals(operation)) {
			favorite.remove("timestamp_deleted");
			favorite.addProperty("timestamp_created", now);
		} else
			favorite.addProperty("timestamp_deleted", now);
		favorite.addProperty("timestamp_modified", now);
		return favorite.deepCopy();
	}

	/** A challenge awaiting the receiver's answer, kept in the user's list. */
	private JsonObject addChallenge(User user, long senderId, long receiverId, String text) {
		long now = System.currentTimeMillis();
		JsonObject challenge = newEntry(user.list("cchallenges"), "id");
		challenge.addProperty("senderid", senderId);
		challenge.addProperty("receiverid", receiverId);
		challenge.addProperty("text", text);
		challenge.addProperty("status", 0);
		challenge.addProperty("timestamp_created", now);
		challenge.addProperty("timestamp_modified", now);
		return challenge;
	}

	/** Another user (senderId, e.g. a colleague of the data file) challenges the user; for tests, as the stand-in has no other users' activity. */
	public synchronized long challengeFrom(long senderId, String username, String text) {
		User user = findUser(username);
		return lng(addChallenge(user, senderId, user.id, text), "id", 0);
	}

	/** The profiles of the asked ids: the data file's colleagues and the users signed up here. */
	private JsonObject loginProfiles(List<Long> ids) {
		JsonArray profiles = new JsonArray();
		for (JsonElement p : content("loginProfiles").getAsJsonArray("profiles"))
			if (ids.contains(lng(p.getAsJsonObject(), "id", -1)))
				profiles.add(p);
		for (User u : users)
			if (ids.contains(u.id)) {
				JsonObject own = profileOf(u);
				JsonObject profile = new JsonObject();
				for (String field : new String[] { "id", "birthday", "image_url", "firstname", "lastname", "gender" })
					if (own.has(field))
						profile.add(field, own.get(field));
				profile.addProperty("username", u.username);
				profile.addProperty("display_name", (str(own, "firstname") + " " + str(own, "lastname")).trim());
				profiles.add(profile);
			}
		JsonObject answer = new JsonObject();
		answer.add("profiles", profiles);
		return answer;
	}

	/** The posts and comments of one group: the data file's and those added here. */
	private JsonObject userStatuses(long groupId) {
		JsonArray found = new JsonArray();
		for (JsonElement s : statuses)
			if (lng(s.getAsJsonObject(), "groupid", -2) == groupId)
				found.add(s.deepCopy());
		JsonObject answer = new JsonObject();
		answer.addProperty("groupid", groupId);
		answer.add("statuses", found);
		return answer;
	}

	/** A new regular group of the partner, created by the user, who is its first member. */
	private JsonObject userStatusGroupAdd(User user, JsonObject request) {
		long now = System.currentTimeMillis();
		JsonObject group = new JsonObject();
		group.addProperty("id", nextId++);
		group.addProperty("title", str(request, "title"));
		group.addProperty("type_id", 0);
		group.addProperty("creator_id", user.id);
		group.addProperty("description", "");
		group.add("private", request.get("private"));
		group.addProperty("timestamp_added", now);
		group.addProperty("timestamp_modified", now);
		group.add("users", new JsonArray());
		group.getAsJsonArray("users").add(user.id);
		group.addProperty("image_url", "");
		groups.getAsJsonArray("groups").add(group);
		return group.deepCopy();
	}

	/** A new unread notification of the user, with its parameters (the "object" that the app reads). */
	private void notify(User user, long categoryId, long typeId, JsonObject object) {
		JsonObject notification = newEntry(user.list("notifications"), "id");
		notification.addProperty("timestamp_created", System.currentTimeMillis());
		notification.addProperty("categoryid", categoryId);
		notification.addProperty("typeid", typeId);
		notification.addProperty("read", false);
		notification.add("object", object);
	}

	/** The gallery pictures of the user's team. */
	private JsonObject listGallery(User user) {
		JsonObject answer = content("listGallery");
		JsonArray images = new JsonArray();
		for (JsonElement image : answer.getAsJsonArray("images"))
			if (lng(image.getAsJsonObject(), "teamid", -1) == lng(profileOf(user), "teamid", 0))
				images.add(image);
		answer.add("images", images);
		return answer;
	}

	/** A new picture of the user's team, which joins the gallery once it is POSTed to the answered upload_url. */
	private JsonObject pictureInfo(User user, JsonObject request) {
		String path = GALLERY + nextId;
		JsonObject picture = new JsonObject();
		picture.addProperty("id", nextId++);
		picture.addProperty("title", str(request, "title"));
		picture.addProperty("url", pictureUrl(path));
		picture.add("thumb", picture.get("url"));
		picture.addProperty("teamid", lng(profileOf(user), "teamid", 0));
		galleryUploads.put(path, picture);
		JsonObject answer = new JsonObject();
		answer.add("upload_url", picture.get("url"));
		return answer;
	}

	private JsonObject notifications(User user, String action, JsonObject request) {
		if ("notificationsRead".equals(action)) {
			long categoryId = lng(request, "categoryid", -1);
			long readUntil = lng(request, "timestamp_read", Long.MAX_VALUE);
			for (JsonObject notification : user.list("notifications"))
				if (lng(notification, "categoryid", -2) == categoryId && lng(notification, "timestamp_created", 0) <= readUntil)
					notification.addProperty("read", true);
		}
		JsonObject answer = listOf(user, "notifications", "notifications");
		answer.addProperty("partnerid", data.getAsJsonObject("profile_defaults").getAsJsonObject("partner").get("id").getAsInt());
		if ("notificationsRead".equals(action))
			answer.addProperty("success", true);
		return answer;
	}

	/** The status the user last reported for the task with that id (reportTask), or null; for tests to read back. */
	public synchronized JsonElement taskStatus(String username, long taskId) {
		return findUser(username).state.get("task_status_" + taskId);
	}

	// endregion

	// region Helpers

	/** {key: [copies of the user's entries of that family]}. */
	private JsonObject listOf(User user, String family, String key) {
		return listInto(new JsonObject(), user, family, key);
	}

	private JsonObject listInto(JsonObject answer, User user, String family, String key) {
		JsonArray items = new JsonArray();
		for (JsonObject entry : user.list(family))
			items.add(entry.deepCopy());
		answer.add(key, items);
		return answer;
	}

	/** A new entry with a fresh id under {@code idField}, added to {@code list}. */
	private JsonObject newEntry(List<JsonObject> list, String idField) {
		JsonObject entry = new JsonObject();
		entry.addProperty(idField, nextId++);
		list.add(entry);
		return entry;
	}

	/** {days:[{timestamp, itemsKey:[entries of that day]}]} for the days from {@code from} on, oldest first. */
	private JsonObject days(List<JsonObject> entries, String dayField, String itemsKey, long from) {
		TreeMap<Long, JsonArray> byDay = new TreeMap<Long, JsonArray>();
		for (JsonObject entry : entries) {
			long day = lng(entry, dayField, 0);
			if (day < from)
				continue;
			if (!byDay.containsKey(day))
				byDay.put(day, new JsonArray());
			byDay.get(day).add(entry.deepCopy());
		}
		JsonArray days = new JsonArray();
		for (Map.Entry<Long, JsonArray> e : byDay.entrySet()) {
			JsonObject day = new JsonObject();
			day.addProperty("timestamp", e.getKey());
			day.add(itemsKey, e.getValue());
			days.add(day);
		}
		JsonObject answer = new JsonObject();
		answer.add("days", days);
		return answer;
	}

	private static JsonObject find(Iterable<? extends JsonElement> items, String idField, long id) {
		if (items == null)
			return null;
		Iterator<? extends JsonElement> it = items.iterator();
		while (it.hasNext()) {
			JsonObject item = it.next().getAsJsonObject();
			if (lng(item, idField, Long.MIN_VALUE) == id)
				return item;
		}
		return null;
	}

	private static long midnight(long timestamp) {
		return Instant.ofEpochMilli(timestamp).atZone(COPENHAGEN).toLocalDate().atStartOfDay(COPENHAGEN).toInstant().toEpochMilli();
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static long lng(JsonObject o, String key, long fallback) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? fallback : e.getAsNumber().longValue();
	}

	private static List<Long> lngs(JsonObject o, String key) {
		List<Long> values = new ArrayList<Long>();
		JsonElement e = o.get(key);
		if (e != null && e.isJsonArray())
			for (JsonElement v : e.getAsJsonArray())
				values.add(v.getAsLong());
		return values;
	}

	private static double dbl(JsonObject o, String key, double fallback) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? fallback : e.getAsDouble();
	}

	private static JsonObject alert(String message) {
		JsonObject alert = new JsonObject();
		alert.addProperty("message", message);
		JsonObject answer = new JsonObject();
		answer.add("Alert", alert);
		return answer;
	}

	private static JsonObject loginFailed() {
		JsonObject answer = new JsonObject();
		answer.addProperty("error_reason", "login_failed");
		return answer;
	}

	private static JsonObject success(boolean success) {
		JsonObject answer = new JsonObject();
		answer.addProperty("success", success);
		return answer;
	}

	private static JsonObject successWith(JsonObject entry) {
		JsonObject answer = entry.deepCopy();
		answer.addProperty("success", true);
		return answer;
	}

	private static JsonObject failure(String message) {
		JsonObject answer = alert(message);
		answer.addProperty("success", false);
		return answer;
	}

	private static JsonObject error(String field, String message) {
		JsonObject error = new JsonObject();
		error.addProperty(field, message);
		return error;
	}

	private static JsonObject errorsAnswer(JsonArray errors) {
		JsonObject answer = new JsonObject();
		answer.add("errors", errors);
		return answer;
	}

	private static JsonObject idAnswer(JsonObject item) {
		JsonObject answer = new JsonObject();
		answer.add("id", item.get("id"));
		return answer;
	}

	static String sha1(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		while ((n = in.read(chunk)) != -1)
			buffer.write(chunk, 0, n);
		in.close();
		return buffer.toByteArray();
	}

	// endregion
}
