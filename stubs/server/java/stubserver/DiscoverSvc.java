/*
 * Stand-in for the app's server (stubs/server), written from the client's calls: DiscoverService.
 * Banners, modules, categories and items come from the seed; scores (one per user and item) and
 * comments are kept in memory. Also makes the item content pages that the file server hands out.
 */
package stubserver;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.dordania.proto.DiscoverProtos.Banner;
import com.dordania.proto.DiscoverProtos.Comment;
import com.dordania.proto.DiscoverProtos.CommentItemRequest;
import com.dordania.proto.DiscoverProtos.CommentItemResponse;
import com.dordania.proto.DiscoverProtos.DeleteCommentRequest;
import com.dordania.proto.DiscoverProtos.DeleteCommentResponse;
import com.dordania.proto.DiscoverProtos.GetDiscoverHomeResponse;
import com.dordania.proto.DiscoverProtos.GetItemByIdRequest;
import com.dordania.proto.DiscoverProtos.GetItemByIdResponse;
import com.dordania.proto.DiscoverProtos.GetItemCommentListRequest;
import com.dordania.proto.DiscoverProtos.GetItemCommentListResponse;
import com.dordania.proto.DiscoverProtos.GetItemScoreRequest;
import com.dordania.proto.DiscoverProtos.GetItemScoreResponse;
import com.dordania.proto.DiscoverProtos.GetModuleItemListRequest;
import com.dordania.proto.DiscoverProtos.GetModuleItemListResponse;
import com.dordania.proto.DiscoverProtos.Item;
import com.dordania.proto.DiscoverProtos.Module;
import com.dordania.proto.DiscoverProtos.RecommendModule;
import com.dordania.proto.DiscoverProtos.ScoreItemRequest;
import com.dordania.proto.DiscoverProtos.ScoreItemResponse;
import com.dordania.proto.DiscoverProtos.SearchItemRequest;
import com.dordania.proto.DiscoverProtos.SearchItemResponse;
import com.dordania.proto.DordaniaProtos;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

class DiscoverSvc {
	private final StubServer s;
	final Map<Long, Seed.Item> items = new LinkedHashMap<Long, Seed.Item>();
	private final Map<Integer, Seed.Module> modules = new LinkedHashMap<Integer, Seed.Module>();
	private final Map<Long, Map<Long, Integer>> scores = new HashMap<Long, Map<Long, Integer>>(); // item -> user -> score
	private final List<Rec> comments = new ArrayList<Rec>(); // id = index + 1

	private static class Rec {
		long id, item, user;
		int time;
		String content;
		boolean deleted;
	}

	DiscoverSvc(StubServer s) {
		this.s = s;
		Seed.Discover d = s.seed.discover;
		for (Seed.Item i : d.items) {
			items.put(i.id, i);
			s.files.seedImages.add("discover/image/" + i.icon);
		}
		for (Seed.Module m : d.modules) {
			modules.put(m.id, m);
			s.files.seedImages.add("discover/image/" + m.icon);
		}
		for (Seed.Banner b : d.banners) s.files.seedImages.add("discover/image/" + b.image);
		for (Seed.Score sc : d.scores) scoresOf(sc.item).put(sc.user, sc.score);
		for (Seed.DComment c : d.comments) add(c.item, c.user, s.ago(c.age), c.content);
	}

	private Map<Long, Integer> scoresOf(long item) {
		Map<Long, Integer> m = scores.get(item);
		if (m == null) scores.put(item, m = new LinkedHashMap<Long, Integer>());
		return m;
	}

	private Rec add(long item, long user, int time, String content) {
		Rec r = new Rec();
		r.id = comments.size() + 1;
		r.item = item;
		r.user = user;
		r.time = time;
		r.content = content;
		comments.add(r);
		return r;
	}

	private Item item(Seed.Item i) {
		return Item.newBuilder().setItemId(i.id).setItemName(i.name).setIconName(i.icon).setCreateTime(s.ago(i.age))
				.setItemDesc(i.desc == null ? "" : i.desc).setEnableComment(i.comment).setEnableScore(i.score).build();
	}

	private static Module module(Seed.Module m) {
		Module.Builder b = Module.newBuilder().setModuleId(m.id).setModuleName(m.name).setIconName(m.icon);
		for (Seed.Named c : m.categories) b.addCategory(Module.Category.newBuilder().setCategoryId(c.id).setCategoryName(c.name));
		return b.build();
	}

	/** Items newest first. */
	private List<Seed.Item> newest(List<Seed.Item> l) {
		Collections.sort(l, (a, b) -> a.age != b.age ? Integer.compare(a.age, b.age) : Long.compare(b.id, a.id));
		return l;
	}

	Message getDiscoverHome(StubServer.Ctx c, DordaniaProtos.EmptyRequest r) {
		Seed.Discover d = s.seed.discover;
		GetDiscoverHomeResponse.Builder b = GetDiscoverHomeResponse.newBuilder();
		for (Seed.Banner x : d.banners) {
			b.addBanner(Banner.newBuilder().setBannerId(x.id).setBannerName(x.name).setImageName(x.image)
					.setItemId(String.valueOf(x.item)).setCreateTime(s.ago(x.age)));
		}
		for (Seed.Recommend x : d.recommend) {
			b.addRecommendModule(RecommendModule.newBuilder().setModule(module(modules.get(x.module)))
					.setCategoryId(x.category).setItem(item(items.get(x.item))));
		}
		for (Seed.Module m : modules.values()) b.addModule(module(m));
		return b.build();
	}

	/** Pages by an offset cursor (list_index_end of the last page), always with has_more. */
	Message getModuleItemList(StubServer.Ctx c, GetModuleItemListRequest r) {
		List<Seed.Item> l = new ArrayList<Seed.Item>();
		for (Seed.Item i : items.values()) {
			if (i.module == r.getModuleId() && (!r.hasCategoryId() || r.getCategoryId() <= 0 || i.category == r.getCategoryId())) l.add(i);
		}
		newest(l);
		int from = 0;
		if (r.hasListIndexBegin() && !r.getListIndexBegin().isEmpty()) {
			try {
				from = Integer.parseInt(r.getListIndexBegin().toStringUtf8());
			} catch (NumberFormatException ignored) {
			}
		}
		from = Math.max(0, Math.min(from, l.size()));
		int to = Math.min(l.size(), from + (r.getItemSize() > 0 ? r.getItemSize() : 10));
		GetModuleItemListResponse.Builder b = GetModuleItemListResponse.newBuilder();
		for (Seed.Item i : l.subList(from, to)) b.addItem(item(i));
		return b.setHasMore(to < l.size()).setClearOldList(from == 0).setListIndexBegin(ByteString.copyFromUtf8(String.valueOf(from)))
				.setListIndexEnd(ByteString.copyFromUtf8(String.valueOf(to))).build();
	}

	Message getItemById(StubServer.Ctx c, GetItemByIdRequest r) {
		GetItemByIdResponse.Builder b = GetItemByIdResponse.newBuilder();
		for (long id : new LinkedHashSet<Long>(r.getItemIdList())) {
			if (items.containsKey(id)) b.addItem(item(items.get(id)));
		}
		return b.build();
	}

	/** Name, description and content, case-insensitive, newest first. */
	Message searchItem(StubServer.Ctx c, SearchItemRequest r) {
		String k = r.getKeyword().trim().toLowerCase();
		List<Seed.Item> l = new ArrayList<Seed.Item>();
		for (Seed.Item i : items.values()) {
			String text = (i.name + "\n" + i.desc + "\n" + i.content).toLowerCase();
			if (!k.isEmpty() && text.contains(k)) l.add(i);
		}
		SearchItemResponse.Builder b = SearchItemResponse.newBuilder();
		for (Seed.Item i : newest(l)) b.addItem(item(i));
		return b.build();
	}

	Message getItemScore(StubServer.Ctx c, GetItemScoreRequest r) {
		Map<Long, Integer> m = scoresOf(r.getItemId());
		int total = 0;
		for (int v : m.values()) total += v;
		GetItemScoreResponse.Builder b = GetItemScoreResponse.newBuilder().setTotalScore(total).setTotalUser(m.size());
		if (m.containsKey(c.userId)) b.setScore(m.get(c.userId));
		return b.build();
	}

	Message scoreItem(StubServer.Ctx c, ScoreItemRequest r) {
		Seed.Item i = items.get(r.getItemId());
		String why = i == null ? "条目不存在" : !i.score ? "该条目不能评分" : r.getScore() < 0 || r.getScore() > 100 ? "分数应在0到100之间"
				: scoresOf(i.id).containsKey(c.userId) ? "你已经评过分了" : null;
		if (why != null) return ScoreItemResponse.newBuilder().setResult(ScoreItemResponse.Result.FAIL_UNKNOWN).setFailText(why).build();
		scoresOf(i.id).put(c.userId, r.getScore());
		return ScoreItemResponse.newBuilder().setResult(ScoreItemResponse.Result.SUCC).build();
	}

	/** Newest first, below (last_comment_time, last_comment_id), or below last_comment_time when the id is 0. */
	private Message comments(StubServer.Ctx c, GetItemCommentListRequest r, boolean mine) {
		List<Rec> l = new ArrayList<Rec>();
		int total = 0;
		for (Rec x : comments) {
			if (x.deleted || x.item != r.getItemId() || (mine && x.user != c.userId)) continue;
			total++;
			int t = r.getLastCommentTime();
			boolean below = t <= 0 || (r.getLastCommentId() == 0 ? x.time < t : x.time < t || (x.time == t && x.id < r.getLastCommentId()));
			if (below) l.add(x);
		}
		Collections.sort(l, (a, b) -> a.time != b.time ? Integer.compare(b.time, a.time) : Long.compare(b.id, a.id));
		int n = Math.min(l.size(), r.getSize() > 0 ? r.getSize() : 10);
		GetItemCommentListResponse.Builder b = GetItemCommentListResponse.newBuilder().setHasMore(n < l.size()).setTotal(total);
		for (Rec x : l.subList(0, n)) {
			b.addComment(Comment.newBuilder().setCommentId(x.id).setCommentTime(x.time).setUserId(x.user).setContent(x.content));
		}
		return b.build();
	}

	Message getItemAllCommentList(StubServer.Ctx c, GetItemCommentListRequest r) {
		return comments(c, r, false);
	}

	Message getItemMyCommentList(StubServer.Ctx c, GetItemCommentListRequest r) {
		return comments(c, r, true);
	}

	Message commentItem(StubServer.Ctx c, CommentItemRequest r) {
		Seed.Item i = items.get(r.getItemId());
		String content = r.getCommentContent().trim();
		String why = i == null ? "条目不存在" : !i.comment ? "该条目不能评论" : content.isEmpty() ? "评论内容不能为空" : null;
		if (why != null) return CommentItemResponse.newBuilder().setResult(CommentItemResponse.Result.FAIL_UNKNOWN).setFailText(why).build();
		Rec x = add(i.id, c.userId, s.now(), content);
		return CommentItemResponse.newBuilder().setResult(CommentItemResponse.Result.SUCC).setCommentId(x.id).build();
	}

	Message deleteComment(StubServer.Ctx c, DeleteCommentRequest r) {
		long id = r.getCommentId();
		Rec x = id > 0 && id <= comments.size() ? comments.get((int) id - 1) : null;
		String why = x == null || x.deleted ? "评论不存在" : x.user != c.userId ? "只能删除自己的评论" : null;
		if (why != null) return DeleteCommentResponse.newBuilder().setResult(DeleteCommentResponse.Result.FAIL_UNKNOWN).setFailText(why).build();
		x.deleted = true;
		return DeleteCommentResponse.newBuilder().setResult(DeleteCommentResponse.Result.SUCC).build();
	}

	/** The item's content page, or null. */
	String itemPage(long itemId) {
		Seed.Item i = items.get(itemId);
		if (i == null) return null;
		Map<Long, Integer> sc = scoresOf(itemId);
		int total = 0, count = 0;
		for (int v : sc.values()) total += v;
		for (Rec x : comments) if (!x.deleted && x.item == itemId) count++;
		StringBuilder body = new StringBuilder();
		body.append("<p><img src=\"http://").append(StubServer.HOST).append(':').append(s.filePort).append("/discover/image/")
				.append(Files.esc(i.icon)).append("\" width=\"48\" height=\"48\"> ")
				.append(new SimpleDateFormat("yyyy-MM-dd").format(new Date(s.ago(i.age) * 1000L))).append("</p>");
		body.append("<p><i>").append(Files.esc(i.desc)).append("</i></p>");
		for (String para : (i.content == null ? "" : i.content).split("\n")) body.append("<p>").append(Files.esc(para)).append("</p>");
		body.append("<p>").append(sc.isEmpty() ? "暂无评分" : "评分 " + (total / sc.size()) + "（" + sc.size() + "人）")
				.append(" · 评论 ").append(count).append("</p>");
		return new String(Files.html(i.name, body.toString()), java.nio.charset.StandardCharsets.UTF_8);
	}
}
