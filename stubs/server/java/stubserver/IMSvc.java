/*
 * Stand-in for the app's server (stubs/server), written from the client's calls: IMService.
 * One-to-one messages get the next seq of their pair and groups the next seq of the group (dense from
 * 1, group operations included); each message is pushed to the other party or members, never to the
 * sender: IMP2PMessagePush for a pair, one IMGroupStatePush per group message.
 */
package stubserver;

import com.google.protobuf.Message;
import com.dordania.proto.IMProtos.CreateGroupChatRequest;
import com.dordania.proto.IMProtos.CreateGroupChatResponse;
import com.dordania.proto.IMProtos.GetGroupChatByIdRequest;
import com.dordania.proto.IMProtos.GetGroupChatByIdResponse;
import com.dordania.proto.IMProtos.GetGroupChatListRequest;
import com.dordania.proto.IMProtos.GetGroupChatListResponse;
import com.dordania.proto.IMProtos.GetGroupMessageRequest;
import com.dordania.proto.IMProtos.GetMessageResponse;
import com.dordania.proto.IMProtos.GetP2PChatListRequest;
import com.dordania.proto.IMProtos.GetP2PChatListResponse;
import com.dordania.proto.IMProtos.GetP2PMessageRequest;
import com.dordania.proto.IMProtos.GroupChat;
import com.dordania.proto.IMProtos.IMGroupStatePush;
import com.dordania.proto.IMProtos.IMP2PMessagePush;
import com.dordania.proto.IMProtos.InstantMessage;
import com.dordania.proto.IMProtos.JoinGroupChatRequest;
import com.dordania.proto.IMProtos.JoinGroupChatResponse;
import com.dordania.proto.IMProtos.LeaveGroupChatRequest;
import com.dordania.proto.IMProtos.LeaveGroupChatResponse;
import com.dordania.proto.IMProtos.P2PChat;
import com.dordania.proto.IMProtos.SendGroupMessageRequest;
import com.dordania.proto.IMProtos.SendGroupMessageResponse;
import com.dordania.proto.IMProtos.SendP2PMessageRequest;
import com.dordania.proto.IMProtos.SendP2PMessageResponse;
import com.dordania.proto.IMProtos.SetGroupNameRequest;
import com.dordania.proto.IMProtos.SetGroupNameResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class IMSvc {
	private final StubServer s;
	private final Map<String, List<InstantMessage>> pairs = new LinkedHashMap<String, List<InstantMessage>>();
	private final Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
	private long nextGroupId = 1;

	static class Group {
		long id;
		String name;
		final Set<Long> members = new LinkedHashSet<Long>();
		final List<InstantMessage> msgs = new ArrayList<InstantMessage>();
	}

	IMSvc(StubServer s) {
		this.s = s;
	}

	static InstantMessage text(String t) {
		return InstantMessage.newBuilder().setText(InstantMessage.Text.newBuilder().setContent(t)).build();
	}

	/** Why a message a user sends can't be taken, or null. */
	private String invalid(InstantMessage m) {
		switch (m.getMsgTypeCase()) {
			case TEXT: return m.getText().getContent().trim().isEmpty() ? "消息内容为空" : null;
			case VOICE: return m.getVoice().getData().isEmpty() ? "语音内容为空" : null;
			case IMAGE: return s.files.exists("im/image/", m.getImage().getName()) ? null : "图片未上传";
			case USER: return s.user.users.containsKey(m.getUser().getUserId()) ? null : "名片用户不存在";
			case DISCOVER_ITEM: return s.discover.items.containsKey(m.getDiscoverItem().getItemId()) ? null : "分享的内容不存在";
			default: return "不支持的消息类型";
		}
	}

	private List<InstantMessage> pair(long a, long b) {
		List<InstantMessage> l = pairs.get(Math.min(a, b) + ":" + Math.max(a, b));
		return l == null ? new ArrayList<InstantMessage>() : l;
	}

	InstantMessage sendP2P(long from, long to, InstantMessage msg) {
		String key = Math.min(from, to) + ":" + Math.max(from, to);
		List<InstantMessage> l = pair(from, to);
		pairs.remove(key);
		pairs.put(key, l); // the most recently active pair last
		InstantMessage m = msg.toBuilder().setMsgSeq(l.size() + 1).setMsgTime(s.now()).setFromUserId(from).build();
		l.add(m);
		if (to != from) s.hub.push(to, IMP2PMessagePush.newBuilder().setUserId(from).setMsg(m).build());
		return m;
	}

	Message sendP2PMessage(StubServer.Ctx c, SendP2PMessageRequest r) {
		String why = !s.user.users.containsKey(r.getToUserId()) ? "用户不存在" : invalid(r.getMsg());
		if (why != null) return SendP2PMessageResponse.newBuilder().setResult(SendP2PMessageResponse.Result.FAIL_UNKNOWN).setFailText(why).build();
		InstantMessage m = sendP2P(c.userId, r.getToUserId(), r.getMsg());
		return SendP2PMessageResponse.newBuilder().setResult(SendP2PMessageResponse.Result.SUCC)
				.setMsgSeq(m.getMsgSeq()).setMsgTime(m.getMsgTime()).build();
	}

	/** The newest size messages with end < seq < begin (a bound of 0 is open), and whether more are left. */
	private static GetMessageResponse page(List<InstantMessage> all, long begin, long end, int size) {
		List<InstantMessage> in = new ArrayList<InstantMessage>();
		for (InstantMessage m : all) {
			if ((begin <= 0 || m.getMsgSeq() < begin) && m.getMsgSeq() > end) in.add(m);
		}
		if (size <= 0) size = 10;
		int from = Math.max(0, in.size() - size);
		return GetMessageResponse.newBuilder().addAllMsg(in.subList(from, in.size())).setHasMore(from > 0).build();
	}

	Message getP2PMessage(StubServer.Ctx c, GetP2PMessageRequest r) {
		return page(pair(c.userId, r.getUserId()), r.getMsgSeqBegin(), 0, r.getMsgSize());
	}

	Message getP2PChatList(StubServer.Ctx c, GetP2PChatListRequest r) {
		List<P2PChat> chats = new ArrayList<P2PChat>();
		for (Map.Entry<String, List<InstantMessage>> e : pairs.entrySet()) {
			String[] ab = e.getKey().split(":");
			long a = Long.parseLong(ab[0]), b = Long.parseLong(ab[1]);
			if (e.getValue().isEmpty() || (a != c.userId && b != c.userId)) continue;
			chats.add(P2PChat.newBuilder().setUserId(a == c.userId ? b : a).setLatestMsg(e.getValue().get(e.getValue().size() - 1)).build());
		}
		Collections.reverse(chats);
		Collections.sort(chats, (x, y) -> Integer.compare(y.getLatestMsg().getMsgTime(), x.getLatestMsg().getMsgTime()));
		int n = r.getChatSize() > 0 ? Math.min(r.getChatSize(), chats.size()) : chats.size();
		return GetP2PChatListResponse.newBuilder().addAllChat(chats.subList(0, n)).build();
	}

	// ---- groups ----

	private GroupChat chat(Group g) {
		GroupChat.Builder b = GroupChat.newBuilder().setGroupId(g.id).setGroupName(g.name).addAllMemberUserId(g.members);
		if (!g.msgs.isEmpty()) b.setLatestMsg(g.msgs.get(g.msgs.size() - 1));
		return b.build();
	}

	private static int lastTime(Group g) {
		return g.msgs.isEmpty() ? 0 : g.msgs.get(g.msgs.size() - 1).getMsgTime();
	}

	/** Appends with the group's next seq and pushes to every member but the sender. */
	private InstantMessage append(Group g, long from, InstantMessage msg) {
		InstantMessage m = msg.toBuilder().setMsgSeq(g.msgs.size() + 1).setMsgTime(s.now()).setFromUserId(from).build();
		g.msgs.add(m);
		groups.remove(g.id);
		groups.put(g.id, g); // the most recently active group last
		for (long u : g.members) {
			if (u != from) s.hub.push(u, IMGroupStatePush.newBuilder().setGroupId(g.id).build());
		}
		return m;
	}

	private static InstantMessage op(InstantMessage.Group.Builder group) {
		return InstantMessage.newBuilder().setGroup(group).build();
	}

	InstantMessage sendGroup(long from, long groupId, InstantMessage msg) {
		return append(groups.get(groupId), from, msg);
	}

	/** Why the user can't act on the group, or null. */
	private String notMember(long groupId, long userId) {
		Group g = groups.get(groupId);
		return g == null ? "群组不存在" : g.members.contains(userId) ? null : "你不在该群组中";
	}

	Group createGroup(long creator, String name, long... memberIds) {
		Group g = new Group();
		g.id = nextGroupId++;
		g.members.add(creator);
		List<Long> joined = new ArrayList<Long>();
		for (long id : memberIds) {
			if (s.user.users.containsKey(id) && g.members.add(id)) joined.add(id);
		}
		g.name = name == null || name.trim().isEmpty() ? "群聊(" + g.members.size() + ")" : name.trim();
		groups.put(g.id, g);
		append(g, creator, op(InstantMessage.Group.newBuilder().addAllJoinUserId(joined)));
		return g;
	}

	Message createGroupChat(StubServer.Ctx c, CreateGroupChatRequest r) {
		List<Long> ids = new ArrayList<Long>();
		for (long id : r.getMemberUserIdList()) {
			if (id != c.userId && s.user.users.containsKey(id) && !ids.contains(id)) ids.add(id);
		}
		if (ids.isEmpty()) {
			return CreateGroupChatResponse.newBuilder().setResult(CreateGroupChatResponse.Result.FAIL_UNKNOWN).setFailText("请选择群聊的对象").build();
		}
		long[] a = new long[ids.size()];
		for (int i = 0; i < a.length; i++) a[i] = ids.get(i);
		Group g = createGroup(c.userId, r.getGroupName(), a);
		return CreateGroupChatResponse.newBuilder().setResult(CreateGroupChatResponse.Result.SUCC).setGroupChat(chat(g)).build();
	}

	Message sendGroupMessage(StubServer.Ctx c, SendGroupMessageRequest r) {
		String why = notMember(r.getGroupId(), c.userId);
		if (why == null) why = invalid(r.getMsg());
		if (why != null) return SendGroupMessageResponse.newBuilder().setResult(SendGroupMessageResponse.Result.FAIL_UNKNOWN).setFailText(why).build();
		InstantMessage m = sendGroup(c.userId, r.getGroupId(), r.getMsg());
		return SendGroupMessageResponse.newBuilder().setResult(SendGroupMessageResponse.Result.SUCC)
				.setMsgSeq(m.getMsgSeq()).setMsgTime(m.getMsgTime()).build();
	}

	Message getGroupMessage(StubServer.Ctx c, GetGroupMessageRequest r) {
		if (notMember(r.getGroupId(), c.userId) != null) return GetMessageResponse.newBuilder().setHasMore(false).build();
		return page(groups.get(r.getGroupId()).msgs, r.getMsgSeqBegin(), r.getMsgSeqEnd(), r.getMsgSize());
	}

	Message setGroupName(StubServer.Ctx c, SetGroupNameRequest r) {
		String name = r.getGroupName().trim();
		String why = notMember(r.getGroupId(), c.userId);
		if (why == null && name.isEmpty()) why = "群组名称不能为空";
		if (why != null) return SetGroupNameResponse.newBuilder().setResult(SetGroupNameResponse.Result.FAIL_UNKNOWN).setFailText(why).build();
		Group g = groups.get(r.getGroupId());
		g.name = name;
		InstantMessage m = append(g, c.userId, op(InstantMessage.Group.newBuilder().setGroupName(name)));
		return SetGroupNameResponse.newBuilder().setResult(SetGroupNameResponse.Result.SUCC).setGroupMsg(m).setGroupChat(chat(g)).build();
	}

	Message joinGroupChat(StubServer.Ctx c, JoinGroupChatRequest r) {
		String why = notMember(r.getGroupId(), c.userId);
		Group g = groups.get(r.getGroupId());
		List<Long> added = new ArrayList<Long>();
		if (why == null) {
			for (long id : r.getJoinUserIdList()) {
				if (s.user.users.containsKey(id) && g.members.add(id)) added.add(id);
			}
			if (added.isEmpty()) why = "请选择邀请对象";
		}
		if (why != null) return JoinGroupChatResponse.newBuilder().setResult(JoinGroupChatResponse.Result.FAIL_UNKNOWN).setFailText(why).build();
		append(g, c.userId, op(InstantMessage.Group.newBuilder().addAllJoinUserId(added)));
		return JoinGroupChatResponse.newBuilder().setResult(JoinGroupChatResponse.Result.SUCC).setGroupChat(chat(g)).build();
	}

	Message leaveGroupChat(StubServer.Ctx c, LeaveGroupChatRequest r) {
		String why = notMember(r.getGroupId(), c.userId);
		if (why != null) return LeaveGroupChatResponse.newBuilder().setResult(LeaveGroupChatResponse.Result.FAIL_UNKNOWN).setFailText(why).build();
		Group g = groups.get(r.getGroupId());
		g.members.remove(c.userId);
		append(g, c.userId, op(InstantMessage.Group.newBuilder().addLeaveUserId(c.userId)));
		return LeaveGroupChatResponse.newBuilder().setResult(LeaveGroupChatResponse.Result.SUCC).build();
	}

	Message getGroupChatList(StubServer.Ctx c, GetGroupChatListRequest r) {
		List<Group> mine = new ArrayList<Group>();
		for (Group g : groups.values()) {
			if (g.members.contains(c.userId)) mine.add(g);
		}
		Collections.reverse(mine);
		Collections.sort(mine, (x, y) -> Integer.compare(lastTime(y), lastTime(x)));
		GetGroupChatListResponse.Builder b = GetGroupChatListResponse.newBuilder();
		for (int i = 0; i < mine.size() && (r.getChatSize() <= 0 || i < r.getChatSize()); i++) b.addChat(chat(mine.get(i)));
		return b.build();
	}

	Message getGroupChatById(StubServer.Ctx c, GetGroupChatByIdRequest r) {
		GetGroupChatByIdResponse.Builder b = GetGroupChatByIdResponse.newBuilder();
		for (long id : new LinkedHashSet<Long>(r.getGroupIdList())) {
			if (groups.containsKey(id)) b.addGroupChat(chat(groups.get(id)));
		}
		return b.build();
	}
}
