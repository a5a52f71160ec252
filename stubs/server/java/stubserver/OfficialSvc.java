/*
 * Stand-in for the app's server (stubs/server), written from the client's calls: OfficialService.
 * Accounts and their reply rules come from the seed. A user's message is stored with the next seq of
 * its (user, account) conversation (served back by getOfficialMessage) and answered by the first rule
 * that fits it; a message an account sends out on its own (StubServer.officialSend) reaches users as
 * OfficialMessagePush.
 */
package stubserver;

import com.google.protobuf.Message;
import com.dordania.proto.OfficialProtos.GetOfficialByIdRequest;
import com.dordania.proto.OfficialProtos.GetOfficialByIdResponse;
import com.dordania.proto.OfficialProtos.GetOfficialListRequest;
import com.dordania.proto.OfficialProtos.GetOfficialListResponse;
import com.dordania.proto.OfficialProtos.GetOfficialMessageRequest;
import com.dordania.proto.OfficialProtos.GetOfficialMessageResponse;
import com.dordania.proto.OfficialProtos.Official;
import com.dordania.proto.OfficialProtos.OfficialMessage;
import com.dordania.proto.OfficialProtos.OfficialMessagePush;
import com.dordania.proto.OfficialProtos.SendOfficialMessageRequest;
import com.dordania.proto.OfficialProtos.SendOfficialMessageResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

class OfficialSvc {
	private final StubServer s;
	private final Map<Long, Seed.SOfficial> officials = new LinkedHashMap<Long, Seed.SOfficial>();
	private final Map<String, List<OfficialMessage>> convs = new HashMap<String, List<OfficialMessage>>(); // "user:official"

	OfficialSvc(StubServer s) {
		this.s = s;
		for (Seed.SOfficial o : s.seed.officials) {
			officials.put(o.id, o);
			if (o.avatar != null) s.files.seedImages.add("avatar/" + o.avatar);
		}
	}

	private static Official proto(Seed.SOfficial o) {
		return Official.newBuilder().setOfficialId(o.id).setOfficialName(o.name).setAvatar(o.avatar == null ? "" : o.avatar)
				.setOfficialDesc(o.desc == null ? "" : o.desc).setFunctionDesc(o.function == null ? "" : o.function).build();
	}

	private List<OfficialMessage> conv(long userId, long officialId) {
		String key = userId + ":" + officialId;
		List<OfficialMessage> l = convs.get(key);
		if (l == null) convs.put(key, l = new ArrayList<OfficialMessage>());
		return l;
	}

	private OfficialMessage store(long userId, long officialId, OfficialMessage msg, boolean fromUser) {
		List<OfficialMessage> l = conv(userId, officialId);
		OfficialMessage m = msg.toBuilder().setMsgSeq(l.size() + 1).setMsgTime(s.now()).setIsFromUser(fromUser).build();
		l.add(m);
		return m;
	}

	private static OfficialMessage text(String t) {
		return OfficialMessage.newBuilder().setText(OfficialMessage.Text.newBuilder().setContent(t)).build();
	}

	Message getOfficialList(StubServer.Ctx c, GetOfficialListRequest r) {
		GetOfficialListResponse.Builder b = GetOfficialListResponse.newBuilder();
		for (Seed.SOfficial o : officials.values()) b.addOfficial(proto(o));
		return b.build();
	}

	Message getOfficialById(StubServer.Ctx c, GetOfficialByIdRequest r) {
		GetOfficialByIdResponse.Builder b = GetOfficialByIdResponse.newBuilder();
		for (long id : new LinkedHashSet<Long>(r.getOfficialIdList())) {
			if (officials.containsKey(id)) b.addOfficial(proto(officials.get(id)));
		}
		return b.build();
	}

	/** The account's history with the user: the last msg_size (10 if unset) before msg_seq_begin (0: the newest). */
	Message getOfficialMessage(StubServer.Ctx c, GetOfficialMessageRequest r) {
		List<OfficialMessage> in = new ArrayList<OfficialMessage>();
		for (OfficialMessage m : conv(c.userId, r.getOfficialId())) {
			if (r.getMsgSeqBegin() <= 0 || m.getMsgSeq() < r.getMsgSeqBegin()) in.add(m);
		}
		int from = Math.max(0, in.size() - (r.getMsgSize() > 0 ? r.getMsgSize() : 10));
		return GetOfficialMessageResponse.newBuilder().addAllMsg(in.subList(from, in.size())).setHasMore(from > 0).build();
	}

	Message sendOfficialMessage(StubServer.Ctx c, SendOfficialMessageRequest r) {
		Seed.SOfficial o = officials.get(r.getOfficialId());
		OfficialMessage in = r.getMsg();
		String why = o == null ? "服务号不存在" : null;
		if (why == null) {
			switch (in.getMsgTypeCase()) {
				case TEXT: why = in.getText().getContent().trim().isEmpty() ? "消息内容为空" : null; break;
				case VOICE: why = in.getVoice().getData().isEmpty() ? "语音内容为空" : null; break;
				case IMAGE: why = s.files.exists("im/image/", in.getImage().getName()) ? null : "图片未上传"; break;
				case USER: why = s.user.users.containsKey(in.getUser().getUserId()) ? null : "名片用户不存在"; break;
				case DISCOVER_ITEM: why = s.discover.items.containsKey(in.getDiscoverItem().getItemId()) ? null : "分享的内容不存在"; break;
				default: why = "不支持的消息类型";
			}
		}
		if (why != null) {
			return SendOfficialMessageResponse.newBuilder().setResult(SendOfficialMessageResponse.Result.FAIL_UNKNOWN).setFailText(why).build();
		}
		boolean first = conv(c.userId, o.id).isEmpty();
		OfficialMessage m = store(c.userId, o.id, in, true);
		SendOfficialMessageResponse.Builder b = SendOfficialMessageResponse.newBuilder().setResult(SendOfficialMessageResponse.Result.SUCC)
				.setMsgSeq(m.getMsgSeq()).setMsgTime(m.getMsgTime());
		if (first && o.welcome != null) b.addResponseMsg(store(c.userId, o.id, text(fill(o.welcome, c.userId, o, in, "")), false));
		String reply = reply(o, c.userId, in);
		if (reply != null) b.addResponseMsg(store(c.userId, o.id, text(reply), false));
		return b.build();
	}

	/** The first rule that fits: a keyword in a text, or the message's kind (*image, *voice, *user, *item), else "*". */
	private String reply(Seed.SOfficial o, long userId, OfficialMessage in) {
		String kind = in.getMsgTypeCase() == OfficialMessage.MsgTypeCase.IMAGE ? "*image"
				: in.getMsgTypeCase() == OfficialMessage.MsgTypeCase.VOICE ? "*voice"
				: in.getMsgTypeCase() == OfficialMessage.MsgTypeCase.USER ? "*user"
				: in.getMsgTypeCase() == OfficialMessage.MsgTypeCase.DISCOVER_ITEM ? "*item" : null;
		String text = in.hasText() ? in.getText().getContent().trim() : "";
		for (Seed.Rule rule : o.rules) {
			if (kind != null ? rule.match.equals(kind) : !rule.match.startsWith("*") && text.toLowerCase().contains(rule.match.toLowerCase())) {
				String rest = kind != null ? "" : text.substring(text.toLowerCase().indexOf(rule.match.toLowerCase()) + rule.match.length()).trim();
				return fill(rule.reply, userId, o, in, rest);
			}
		}
		for (Seed.Rule rule : o.rules) {
			if (rule.match.equals("*")) return fill(rule.reply, userId, o, in, text);
		}
		return null;
	}

	/** Fills {name} {text} {count} {time} {date} {duration} {card} {item} {search} from the state. */
	private String fill(String t, long userId, Seed.SOfficial o, OfficialMessage in, String rest) {
		int count = 0;
		for (OfficialMessage m : conv(userId, o.id)) if (m.getIsFromUser()) count++;
		t = t.replace("{name}", s.user.name(userId)).replace("{text}", in.hasText() ? in.getText().getContent().trim() : "")
				.replace("{count}", String.valueOf(count)).replace("{official}", o.name)
				.replace("{time}", new SimpleDateFormat("HH:mm").format(new Date()))
				.replace("{date}", new SimpleDateFormat("yyyy-MM-dd").format(new Date()))
				.replace("{duration}", String.valueOf(in.hasVoice() ? in.getVoice().getDuration() : 0))
				.replace("{card}", in.hasUser() ? s.user.name(in.getUser().getUserId()) : "")
				.replace("{item}", in.hasDiscoverItem() && s.discover.items.containsKey(in.getDiscoverItem().getItemId())
						? s.discover.items.get(in.getDiscoverItem().getItemId()).name : "");
		if (t.contains("{search}")) {
			StringBuilder sb = new StringBuilder();
			for (long id : s.user.search(rest)) {
				sb.append(sb.length() > 0 ? "\n" : "").append(s.user.name(id)).append(' ').append(s.user.users.get(id).getMobileNo(0));
			}
			t = t.replace("{search}", sb.length() > 0 ? sb.toString() : "没有找到“" + rest + "”");
		}
		return t;
	}

	/** A text the account sends on its own to one user, or to every user for userId 0. */
	void sendOut(long officialId, long userId, String text) {
		if (!officials.containsKey(officialId)) throw new IllegalArgumentException("no official " + officialId);
		for (long u : userId == 0 ? new ArrayList<Long>(s.user.users.keySet()) : java.util.Collections.singletonList(userId)) {
			OfficialMessage m = store(u, officialId, text(text), false);
			s.hub.push(u, OfficialMessagePush.newBuilder().setOfficialId(officialId).setMsg(m).build());
		}
	}
}
