/*
 * Part of the stand-in for the messaging server: profiles, status, the live feed and people search.
 * Each account has a public profile (Profile, type 16) and account settings (AccountSettings, type 1);
 * a change of its status (4) or location (5) reaches those who hold it as a contact, as their
 * ContactEntry of it with the new attributes.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Chunk;
import unnamed.ContactEntry;
import unnamed.GeoPoint;
import unnamed.SearchResult;
import unnamed.ObjectKey;
import unnamed.PreferenceStore;
import unnamed.PrivacySettings;
import unnamed.AccountSettings;
import unnamed.Profile;
import unnamed.SettingRecord;
import unnamed.StreamableObject;
import unnamed.TripleRecord;

class Profiles {

	/** Profile attributes: 0 display name, 1 username, 4 status, 5 location, 6 home town. */
	private static final byte NAME = 0, USERNAME = 1, STATUS = 4, LOCATION = 5, TOWN = 6;

	private final Accounts accounts;
	private final Map<Accounts.Account, Profile> profiles = new HashMap<Accounts.Account, Profile>();
	private final Map<Accounts.Account, AccountSettings> settings = new HashMap<Accounts.Account, AccountSettings>();

	Profiles(Accounts accounts) {
		this.accounts = accounts;
	}

	/** A new account gets an empty profile and its settings. */
	void created(Accounts.Account account) {
		profile(account);
		settings(account);
	}

	/** The account's profile, made (named after the account, seen by everyone) when it has none. */
	Profile profile(Accounts.Account account) {
		Profile profile = profiles.get(account);
		if (profile == null) {
			profile = new Profile(new ObjectKey(account.key.appId, account.key.instId, 16));
			profile.visibility = 2;
			named(account, profile);
			profiles.put(account, profile);
			accounts.store(account, profile);
		}
		return profile;
	}

	/** The account's settings; an account is found by people search unless it says otherwise. */
	AccountSettings settings(Accounts.Account account) {
		AccountSettings profile = settings.get(account);
		if (profile == null) {
			profile = new AccountSettings(new ObjectKey(account.key.appId, account.key.instId, 1));
			profile.searchable = true;
			// attribute 2: the account's own SMS address (My details)
			if (account.phone != null && account.phone.length() > 0) profile.settings.setProperty((byte) 2, account.phone);
			settings.put(account, profile);
			accounts.store(account, profile);
		}
		return profile;
	}

	private static void named(Accounts.Account account, Profile profile) {
		if (!profile.status.hasValue(NAME)) profile.status.setProperty(NAME, account.name);
		if (!profile.status.hasValue(USERNAME)) profile.status.setProperty(USERNAME, account.name);
	}

	/** An object an account pushed (C2S 8): true when handled here. */
	boolean received(Accounts.Account account, StreamableObject object) {
		if (object instanceof Profile) {
			Profile old = profile(account);
			Profile profile = (Profile) object;
			named(account, profile);
			account.objects.remove(old.key);
			profiles.put(account, profile);
			accounts.store(account, profile);
			if (!same(old, profile, STATUS) || !same(old, profile, LOCATION)) tellHolders(account);
			return true;
		}
		if (object instanceof AccountSettings) {
			account.objects.remove(settings(account).key);
			settings.put(account, (AccountSettings) object);
			accounts.store(account, object);
			return true;
		}
		return false;
	}

	private static boolean same(Profile a, Profile b, byte attribute) {
		return value(a, attribute).equals(value(b, attribute));
	}

	/** C2S 10 for an object of this part: true when handled here. */
	boolean stateChanged(Accounts.Account account, byte type, ObjectKey key, byte flags) {
		return false;
	}

	/** C2S 16: attributes of the account's profile set (status 4, location 5). */
	void attributes(Accounts.Account account, Chunk chunk) {
		Profile profile = profile(account);
		StreamableObject[] records = chunk.getStreamables(5);
		for (int i = 0; i < records.length; i++) {
			SettingRecord record = (SettingRecord) records[i];
			profile.status.setProperty(record.type, record.value == null ? "" : record.value);
		}
		accounts.store(account, profile);
		tellHolders(account);
	}

	/**
	 * Those who hold the account as a contact get their ContactEntry of it with its status and location:
	 * stored for their next sync, and pushed now with revision 0, which is what makes their phone
	 * compare the attributes and add a live feed entry.
	 */
	private void tellHolders(Accounts.Account account) {
		Profile profile = profile(account);
		for (Map.Entry<Accounts.Account, ContactEntry> held : accounts.contacts.holders(account).entrySet()) {
			ContactEntry contact = held.getValue();
			contact.attributes.setProperty(STATUS, value(profile, STATUS));
			contact.attributes.setProperty(LOCATION, value(profile, LOCATION));
			accounts.store(held.getKey(), contact);
			ContactEntry live = (ContactEntry) copy(contact);
			live.revision = 0;
			accounts.push(held.getKey(), new Chunk((byte) 8).add(live));
		}
	}

	/** Both attributes travel, set or not: the phone compares each with what it had. */
	private static String value(Profile profile, byte attribute) {
		String value = profile.status.getString(attribute);
		return value == null ? "" : value;
	}

	/** What a sync of that type sends from this part: with the profile go the account settings. */
	void sync(StandInServer.Link link, Accounts.Account account, byte type, long from) {
		if (type != 16) return;
		boolean made = !profiles.containsKey(account);
		Profile profile = profile(account);
		if (made) accounts.server.send(link, new Chunk((byte) 8).add(profile));
		AccountSettings own = settings(account);
		if (own.revision > from || made) accounts.server.send(link, new Chunk((byte) 8).add(own));
	}

	/** A query (C2S 11) of this part: true when answered here. */
	boolean query(Accounts.Query query) throws IOException {
		switch (query.type) {
		case 23: // a profile, by the account's key
			Accounts.Account owner = accounts.find(new ObjectKey(query.payload));
			if (owner == null) {
				query.refuse((byte) 2, "There is no profile for that user.");
			} else {
				query.answer(new StreamableObject[] {seenBy(query.account, owner)}, 1);
			}
			return true;
		case 19: // people search
			search(query);
			return true;
		default:
			return false;
		}
	}

	/**
	 * The profile as the asker may see it (the profile's visibility, or the owner's privacy
	 * setting for its profile when that is stricter: 0 just me, 1 friends, 2 everyone); those who
	 * may not see it whole get the name, status, location and photo.
	 */
	private Profile seenBy(Accounts.Account asker, Accounts.Account owner) {
		Profile profile = profile(owner);
		PrivacySettings privacy = accounts.privacy(owner);
		int shownTo = privacy == null ? profile.visibility : Math.min(profile.visibility, privacy.profile);
		if (asker == owner || shownTo >= 2 || shownTo == 1 && friends(owner, asker)) {
			return profile;
		}
		Profile part = new Profile(profile.key);
		part.thumbnailOid = profile.thumbnailOid;
		byte[] shown = {NAME, USERNAME, STATUS, LOCATION};
		for (int i = 0; i < shown.length; i++) {
			if (profile.status.hasValue(shown[i])) part.status.setProperty(shown[i], profile.status.getString(shown[i]));
		}
		return part;
	}

	/** True when the owner holds the other account as a contact. */
	private boolean friends(Accounts.Account owner, Accounts.Account other) {
		return owner != other && Contacts.held(owner, other, null) != null;
	}

	/**
	 * Query 19, as MessengerService.requestMessageSend writes it: name, town, sex, lowest and
	 * highest age (0 for any), relationship/orientation/seeking (0 for any), country (empty for
	 * any), photos only. Accounts that chose not to be found are left out ("Include me in user
	 * search" off, or the privacy setting "who can find me": just me, or friends when the asker
	 * isn't one), and so is the asker.
	 */
	private void search(Accounts.Query query) throws IOException {
		DataInputStream in = query.payload;
		String name = in.readUTF().trim().toLowerCase();
		String town = in.readUTF().trim().toLowerCase();
		byte sex = in.readByte();
		int ageMin = in.readByte();
		int ageMax = in.readByte();
		TripleRecord traits = new TripleRecord(in);
		GeoPoint country = new GeoPoint(in);
		boolean photosOnly = in.readBoolean();

		List<Accounts.Account> found = new ArrayList<Accounts.Account>();
		for (Accounts.Account account : accounts.all) {
			Profile profile = profile(account);
			if (account == query.account || !settings(account).searchable) continue;
			PrivacySettings privacy = accounts.privacy(account);
			if (privacy != null && (privacy.discovery == 0 || privacy.discovery == 1 && !friends(account, query.account))) continue;
			if (name.length() > 0 && !account.name.toLowerCase().contains(name)
					&& !value(profile, NAME).toLowerCase().contains(name)) continue;
			if (town.length() > 0 && !value(profile, TOWN).toLowerCase().contains(town)) continue;
			if (sex > 0 && profile.gender != sex) continue;
			if ((ageMin > 0 || ageMax > 0) && !aged(profile, ageMin, ageMax)) continue;
			if (traits.code > 0 && profile.traits.code != traits.code) continue;
			if (traits.name > 0 && profile.traits.name != traits.name) continue;
			if (traits.id > 0 && profile.traits.id != traits.id) continue;
			if (country.code.length() > 0 && !country.code.equals(settings(account).countryCode)) continue;
			if (photosOnly && !profile.thumbnailOid.isValid()) continue;
			found.add(account);
		}
		found.sort(Comparator.comparing((Accounts.Account a) -> a.name.toLowerCase()));

		int from = Math.min(Math.max(query.offset, 0), found.size());
		int to = Math.min(from + Math.max(query.count, 0), found.size());
		StreamableObject[] page = new StreamableObject[to - from];
		for (int i = from; i < to; i++) page[i - from] = row(found.get(i));
		query.answer(page, found.size());
	}

	/** The birth date is kept as day (language), month (zodiac) and year (flags). */
	private static boolean aged(Profile profile, int min, int max) {
		if (profile.language == 0 || profile.zodiac == 0 || profile.flags == 0) return false;
		try {
			int age = Period.between(LocalDate.of(profile.flags, profile.zodiac, profile.language), LocalDate.now()).getYears();
			return age >= min && (max == 0 || age <= max);
		} catch (java.time.DateTimeException notADate) {
			return false;
		}
	}

	/**
	 * A search result: kind 2 (a user), the account's key, its photo's key, its country, and
	 * attributes 0 (display name) and 1 (username), as SearchResultsScreen reads them.
	 */
	private SearchResult row(Accounts.Account account) {
		Profile profile = profile(account);
		PreferenceStore names = new PreferenceStore();
		names.setProperty(NAME, value(profile, NAME));
		names.setProperty(USERNAME, account.name);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(2);
			account.key.write(out);
			profile.thumbnailOid.write(out);
			out.write(new GeoPoint(settings(account).countryCode, settings(account).countryName, settings(account).countryIDD).toBytes());
			names.writeTo(out);
			return new SearchResult(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static StreamableObject copy(StreamableObject object) {
		return StreamableObject.readObject(new DataInputStream(new ByteArrayInputStream(object.toBytes())));
	}
}
