/*
 * Stand-in for the app's server (stubs/server), written from the client's calls: UserService.
 * Users, levels, positions and the team tree come from the seed; profile edits, star marks and ability
 * tags are kept in memory. Every reply with users carries their levels, positions and whole team chains.
 */
package stubserver;

import com.google.protobuf.Message;
import com.dordania.proto.DordaniaProtos;
import com.dordania.proto.UserProtos.CreateAbilityTagRequest;
import com.dordania.proto.UserProtos.CreateAbilityTagResponse;
import com.dordania.proto.UserProtos.CreateUserExperienceRequest;
import com.dordania.proto.UserProtos.CreateUserExperienceResponse;
import com.dordania.proto.UserProtos.DeleteAbilityTagRequest;
import com.dordania.proto.UserProtos.DeleteUserExperienceRequest;
import com.dordania.proto.UserProtos.DeleteUserExperienceResponse;
import com.dordania.proto.UserProtos.GetMarkStarUserRequest;
import com.dordania.proto.UserProtos.GetMarkStarUserResponse;
import com.dordania.proto.UserProtos.GetTeamRequest;
import com.dordania.proto.UserProtos.GetTeamResponse;
import com.dordania.proto.UserProtos.GetUserAbilityTagRequest;
import com.dordania.proto.UserProtos.GetUserAbilityTagResponse;
import com.dordania.proto.UserProtos.GetUserByIdRequest;
import com.dordania.proto.UserProtos.GetUserExperienceRequest;
import com.dordania.proto.UserProtos.GetUserExperienceResponse;
import com.dordania.proto.UserProtos.GetUserResponse;
import com.dordania.proto.UserProtos.Level;
import com.dordania.proto.UserProtos.MarkUserStarRequest;
import com.dordania.proto.UserProtos.MarkUserStarResponse;
import com.dordania.proto.UserProtos.Position;
import com.dordania.proto.UserProtos.SearchUserRequest;
import com.dordania.proto.UserProtos.SearchUserResponse;
import com.dordania.proto.UserProtos.TagUserAbilityRequest;
import com.dordania.proto.UserProtos.TagUserAbilityResponse;
import com.dordania.proto.UserProtos.Team;
import com.dordania.proto.UserProtos.UpdateUserAvatarRequest;
import com.dordania.proto.UserProtos.UpdateUserAvatarResponse;
import com.dordania.proto.UserProtos.UpdateUserExperienceRequest;
import com.dordania.proto.UserProtos.UpdateUserExperienceResponse;
import com.dordania.proto.UserProtos.UpdateUserInterestRequest;
import com.dordania.proto.UserProtos.UpdateUserInterestResponse;
import com.dordania.proto.UserProtos.UpdateUserSignatureRequest;
import com.dordania.proto.UserProtos.UpdateUserSignatureResponse;
import com.dordania.proto.UserProtos.User;
import com.dordania.proto.UserProtos.UserAbilityTag;
import com.dordania.proto.UserProtos.UserBase;
import com.dordania.proto.UserProtos.UserMark;
import com.dordania.proto.UserProtos.UserTeam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class UserSvc {
	private final StubServer s;
	private final Map<Integer, Level> levels = new LinkedHashMap<Integer, Level>();
	private final Map<Integer, Position> positions = new LinkedHashMap<Integer, Position>();
	private final Map<Integer, Team> teams = new LinkedHashMap<Integer, Team>();
	final Map<Long, UserBase> users = new LinkedHashMap<Long, UserBase>();
	private final Map<Long, List<int[]>> userTeams = new HashMap<Long, List<int[]>>();
	private final Map<Long, Map<Long, UserMark>> marks = new HashMap<Long, Map<Long, UserMark>>(); // viewer -> user -> mark
	private final Map<Long, Map<String, Set<Long>>> tags = new HashMap<Long, Map<String, Set<Long>>>(); // owner -> tag -> taggers

	UserSvc(StubServer s) {
		this.s = s;
		Seed seed = s.seed;
		for (Seed.Named n : seed.levels) levels.put(n.id, Level.newBuilder().setLevelId(n.id).setLevelName(n.name).build());
		for (Seed.Named n : seed.positions) positions.put(n.id, Position.newBuilder().setPositionId(n.id).setPositionName(n.name).build());
		for (Seed.Named n : seed.teams) {
			Team.Builder t = Team.newBuilder().setTeamId(n.id).setTeamName(n.name);
			if (n.parent > 0) t.setParentTeamId(n.parent);
			teams.put(n.id, t.build());
		}
		for (Seed.SUser u : seed.users) {
			UserBase.Builder b = UserBase.newBuilder().setUserId(u.id).setRawId(u.rawId == null ? "" : u.rawId).setUserName(u.name)
					.setGender(u.gender == 1 ? UserBase.Gender.FEMALE : UserBase.Gender.MALE).addAllMobileNo(u.mobile)
					.addAllPhoneNo(u.phone).setIsExpert(u.expert).setLevelId(u.level);
			if (u.email != null) b.setEmail(u.email);
			if (u.signature != null) b.setSignature(u.signature);
			if (u.interest != null) b.setInterest(u.interest);
			if (u.avatar != null) {
				b.setAvatar(u.avatar);
				s.files.seedImages.add("avatar/" + u.avatar);
			}
			users.put(u.id, b.build());
			userTeams.put(u.id, u.teams);
		}
		for (Seed.Star st : seed.stars) {
			UserMark.Builder m = UserMark.newBuilder().setIsStar(true);
			if (st.markName != null) m.setMarkName(st.markName);
			marksOf(st.user).put(st.target, m.build());
		}
		for (Seed.Tag t : seed.tags) tagsOf(t.user).put(t.name, new LinkedHashSet<Long>(t.by));
	}

	private Map<Long, UserMark> marksOf(long viewer) {
		Map<Long, UserMark> m = marks.get(viewer);
		if (m == null) marks.put(viewer, m = new LinkedHashMap<Long, UserMark>());
		return m;
	}

	private Map<String, Set<Long>> tagsOf(long owner) {
		Map<String, Set<Long>> m = tags.get(owner);
		if (m == null) tags.put(owner, m = new LinkedHashMap<String, Set<Long>>());
		return m;
	}

	long byMobile(String mobile) {
		for (UserBase u : users.values()) {
			if (u.getMobileNoList().contains(mobile)) return u.getUserId();
		}
		return 0;
	}

	String name(long userId) {
		UserBase u = users.get(userId);
		return u == null ? "" : u.getUserName();
	}

	String describe() {
		StringBuilder sb = new StringBuilder();
		for (UserBase u : users.values()) {
			if (sb.length() > 0) sb.append(", ");
			sb.append(u.getUserId()).append(' ').append(u.getUserName()).append(' ').append(u.getMobileNo(0));
		}
		return sb.toString();
	}

	/** Collects the levels, positions and team chains of the users a reply carries. */
	class Refs {
		private final Set<Integer> lv = new LinkedHashSet<Integer>(), pos = new LinkedHashSet<Integer>(), tm = new LinkedHashSet<Integer>();

		/** The user as the viewer sees it (with the viewer's mark), its refs noted. */
		User user(long viewer, long id) {
			UserBase base = users.get(id);
			User.Builder b = User.newBuilder().setBase(base);
			UserMark m = marksOf(viewer).get(id);
			if (m != null) b.setMark(m);
			lv.add(base.getLevelId());
			for (int[] t : userTeams.get(id)) {
				b.addTeam(UserTeam.newBuilder().setUserId(id).setTeamId(t[0]).setPositionId(t[1]));
				team(t[0]);
				pos.add(t[1]);
			}
			return b.build();
		}

		void team(int teamId) {
			for (Team t = teams.get(teamId); t != null && tm.add(t.getTeamId()); t = t.hasParentTeamId() ? teams.get(t.getParentTeamId()) : null) {
			}
		}

		List<Level> levels() {
			List<Level> l = new ArrayList<Level>();
			for (int id : lv) if (levels.containsKey(id)) l.add(levels.get(id));
			return l;
		}

		List<Position> positions() {
			List<Position> l = new ArrayList<Position>();
			for (int id : pos) if (positions.containsKey(id)) l.add(positions.get(id));
			return l;
		}

		List<Team> teams() {
			List<Team> l = new ArrayList<Team>();
			for (int id : tm) l.add(teams.get(id));
			return l;
		}
	}

	Message getUserById(StubServer.Ctx c, GetUserByIdRequest r) {
		Refs refs = new Refs();
		GetUserResponse.Builder b = GetUserResponse.newBuilder();
		for (long id : new LinkedHashSet<Long>(r.getUserIdList())) {
			if (users.containsKey(id)) b.addUser(refs.user(c.userId, id));
		}
		return b.addAllRefLevel(refs.levels()).addAllRefPosition(refs.positions()).addAllRefTeam(refs.teams()).build();
	}

	private void update(long userId, UserBase.Builder b) {
		users.put(userId, b.build());
	}

	Message updateUserSignature(StubServer.Ctx c, UpdateUserSignatureRequest r) {
		update(c.userId, users.get(c.userId).toBuilder().setSignature(r.getSignature()));
		return UpdateUserSignatureResponse.newBuilder().setResult(UpdateUserSignatureResponse.Result.SUCC).build();
	}

	Message updateUserInterest(StubServer.Ctx c, UpdateUserInterestRequest r) {
		update(c.userId, users.get(c.userId).toBuilder().setInterest(r.getInterest()));
		return UpdateUserInterestResponse.newBuilder().setResult(UpdateUserInterestResponse.Result.SUCC).build();
	}

	Message updateUserAvatar(StubServer.Ctx c, UpdateUserAvatarRequest r) {
		String a = r.getAvatar();
		if (!s.files.exists("avatar/", a)) {
			return UpdateUserAvatarResponse.newBuilder().setResult(UpdateUserAvatarResponse.Result.FAIL_UNKNOWN).setFailText("头像未上传").build();
		}
		update(c.userId, users.get(c.userId).toBuilder().setAvatar(a));
		return UpdateUserAvatarResponse.newBuilder().setResult(UpdateUserAvatarResponse.Result.SUCC).build();
	}

	/**
	 * Experiences are not kept here. This method and the three below ignore their request and
	 * return an empty default reply, so an experience that is created or updated never shows up in
	 * a later get.
	 */
	Message getUserExperience(StubServer.Ctx c, GetUserExperienceRequest r) {
		return GetUserExperienceResponse.getDefaultInstance();
	}

	Message createUserExperience(StubServer.Ctx c, CreateUserExperienceRequest r) {
		return CreateUserExperienceResponse.getDefaultInstance();
	}

	Message updateUserExperience(StubServer.Ctx c, UpdateUserExperienceRequest r) {
		return UpdateUserExperienceResponse.getDefaultInstance();
	}

	Message deleteUserExperience(StubServer.Ctx c, DeleteUserExperienceRequest r) {
		return DeleteUserExperienceResponse.getDefaultInstance();
	}

	/** Without team_id the root level, else the team's direct sub-teams and members. */
	Message getTeam(StubServer.Ctx c, GetTeamRequest r) {
		int parent = r.hasTeamId() ? r.getTeamId() : 0;
		GetTeamResponse.Builder b = GetTeamResponse.newBuilder();
		Refs refs = new Refs();
		for (Team t : teams.values()) {
			if ((t.hasParentTeamId() ? t.getParentTeamId() : 0) == parent) {
				b.addSubTeamId(t.getTeamId());
				refs.team(t.getTeamId());
			}
		}
		if (parent > 0) {
			refs.team(parent);
			for (Map.Entry<Long, List<int[]>> e : userTeams.entrySet()) {
				for (int[] t : e.getValue()) {
					if (t[0] == parent) {
						b.addSubUserTeam(UserTeam.newBuilder().setUserId(e.getKey()).setTeamId(t[0]).setPositionId(t[1]));
						b.addRefUser(refs.user(c.userId, e.getKey()));
					}
				}
			}
		}
		return b.addAllRefTeam(refs.teams()).addAllRefLevel(refs.levels()).addAllRefPosition(refs.positions()).build();
	}

	Message markUserStar(StubServer.Ctx c, MarkUserStarRequest r) {
		if (!users.containsKey(r.getUserId())) {
			return MarkUserStarResponse.newBuilder().setResult(MarkUserStarResponse.Result.FAIL_UNKNOWN).setFailText("用户不存在").build();
		}
		Map<Long, UserMark> m = marksOf(c.userId);
		UserMark old = m.get(r.getUserId());
		m.put(r.getUserId(), (old == null ? UserMark.newBuilder() : old.toBuilder()).setIsStar(r.getIsStar()).build());
		return MarkUserStarResponse.newBuilder().setResult(MarkUserStarResponse.Result.SUCC).build();
	}

	Message getMarkStarUser(StubServer.Ctx c, GetMarkStarUserRequest r) {
		Refs refs = new Refs();
		GetMarkStarUserResponse.Builder b = GetMarkStarUserResponse.newBuilder();
		for (Map.Entry<Long, UserMark> e : marksOf(c.userId).entrySet()) {
			if (e.getValue().getIsStar() && users.containsKey(e.getKey())) b.addUser(refs.user(c.userId, e.getKey()));
		}
		return b.addAllRefLevel(refs.levels()).addAllRefPosition(refs.positions()).addAllRefTeam(refs.teams()).build();
	}

	/** Name, raw id, numbers, e-mail, team path (as the client shows it) and position names, case-insensitive. */
	List<Long> search(String keyword) {
		List<Long> ids = new ArrayList<Long>();
		String k = keyword.trim().toLowerCase();
		if (k.isEmpty()) return ids;
		for (UserBase u : users.values()) {
			StringBuilder text = new StringBuilder(u.getUserName()).append('\n').append(u.getRawId()).append('\n').append(u.getEmail());
			for (String m : u.getMobileNoList()) text.append('\n').append(m);
			for (String p : u.getPhoneNoList()) text.append('\n').append(p);
			for (int[] t : userTeams.get(u.getUserId())) {
				for (Team tm = teams.get(t[0]); tm != null; tm = tm.hasParentTeamId() ? teams.get(tm.getParentTeamId()) : null) {
					text.append('\n').append(tm.getTeamName());
				}
				if (positions.containsKey(t[1])) text.append('\n').append(positions.get(t[1]).getPositionName());
			}
			if (text.toString().toLowerCase().contains(k)) ids.add(u.getUserId());
		}
		return ids;
	}

	Message searchUser(StubServer.Ctx c, SearchUserRequest r) {
		Refs refs = new Refs();
		SearchUserResponse.Builder b = SearchUserResponse.newBuilder();
		for (long id : search(r.getKeyword())) b.addUser(refs.user(c.userId, id));
		return b.addAllRefLevel(refs.levels()).addAllRefPosition(refs.positions()).addAllRefTeam(refs.teams()).build();
	}

	Message createAbilityTag(StubServer.Ctx c, CreateAbilityTagRequest r) {
		String name = r.getTagName().trim();
		String why = !users.containsKey(r.getUserId()) ? "用户不存在" : name.isEmpty() ? "标签不能为空"
				: tagsOf(r.getUserId()).containsKey(name) ? "该标签已存在" : null;
		if (why != null) return CreateAbilityTagResponse.newBuilder().setResult(CreateAbilityTagResponse.Result.FAIL_UNKNOWN).setFailText(why).build();
		tagsOf(r.getUserId()).put(name, new LinkedHashSet<Long>());
		return CreateAbilityTagResponse.newBuilder().setResult(CreateAbilityTagResponse.Result.SUCC).build();
	}

	Message getUserAbilityTag(StubServer.Ctx c, GetUserAbilityTagRequest r) {
		GetUserAbilityTagResponse.Builder b = GetUserAbilityTagResponse.newBuilder();
		for (Map.Entry<String, Set<Long>> e : tagsOf(r.getUserId()).entrySet()) {
			b.addAbilityTag(UserAbilityTag.newBuilder().setTagName(e.getKey()).setTagCount(e.getValue().size())
					.setIsTag(e.getValue().contains(c.userId)));
		}
		return b.build();
	}

	Message tagUserAbility(StubServer.Ctx c, TagUserAbilityRequest r) {
		Set<Long> by = tagsOf(r.getUserId()).get(r.getTagName());
		if (by == null) return TagUserAbilityResponse.newBuilder().setResult(TagUserAbilityResponse.Result.FAIL_UNKNOWN).setFailText("标签不存在").build();
		if (r.getIsTag()) by.add(c.userId);
		else by.remove(c.userId);
		return TagUserAbilityResponse.newBuilder().setResult(TagUserAbilityResponse.Result.SUCC).build();
	}

	Message deleteAbilityTag(StubServer.Ctx c, DeleteAbilityTagRequest r) {
		tagsOf(c.userId).keySet().removeAll(r.getTagNameList());
		return DordaniaProtos.EmptyResponse.getDefaultInstance();
	}
}
