/*
 * Stand-in for the app's server (stubs/server), written from the client's calls: CommunityService.
 * The board tree comes from the seed; posts (ids global and increasing), likes and comments (ids are
 * floor numbers per post) start from the seed and are kept in memory. New-post counts are reckoned from
 * the last-seen post ids the client sends.
 */
package stubserver;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.dordania.proto.CommunityProtos.Board;
import com.dordania.proto.CommunityProtos.Comment;
import com.dordania.proto.CommunityProtos.CreateCommentRequest;
import com.dordania.proto.CommunityProtos.CreateCommentResponse;
import com.dordania.proto.CommunityProtos.CreatePostRequest;
import com.dordania.proto.CommunityProtos.CreatePostResponse;
import com.dordania.proto.CommunityProtos.DeleteCommentRequest;
import com.dordania.proto.CommunityProtos.DeleteCommentResponse;
import com.dordania.proto.CommunityProtos.DeletePostRequest;
import com.dordania.proto.CommunityProtos.DeletePostResponse;
import com.dordania.proto.CommunityProtos.GetBoardListRequest;
import com.dordania.proto.CommunityProtos.GetBoardListResponse;
import com.dordania.proto.CommunityProtos.GetCommentListRequest;
import com.dordania.proto.CommunityProtos.GetCommentListResponse;
import com.dordania.proto.CommunityProtos.GetCommunityRequest;
import com.dordania.proto.CommunityProtos.GetCommunityResponse;
import com.dordania.proto.CommunityProtos.GetMyCommentListRequest;
import com.dordania.proto.CommunityProtos.GetMyCommentListResponse;
import com.dordania.proto.CommunityProtos.GetMyPostListRequest;
import com.dordania.proto.CommunityProtos.GetMyPostListResponse;
import com.dordania.proto.CommunityProtos.GetPostListRequest;
import com.dordania.proto.CommunityProtos.GetPostListResponse;
import com.dordania.proto.CommunityProtos.LikePostRequest;
import com.dordania.proto.CommunityProtos.LikePostResponse;
import com.dordania.proto.CommunityProtos.Post;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class CommunitySvc {
	/** Likes plus comments from which a post counts as hot. */
	private static final int HOT = 3;
	private final StubServer s;
	private final Map<Integer, Seed.Board> boards = new LinkedHashMap<Integer, Seed.Board>();
	private final List<PostRec> posts = new ArrayList<PostRec>(); // id = index + 1
	private final List<CRec> allComments = new ArrayList<CRec>(); // in creation order

	static class PostRec {
		int id, board, time;
		long user;
		String title, text, image;
		boolean deleted;
		final Set<Long> likes = new LinkedHashSet<Long>();
		final List<CRec> comments = new ArrayList<CRec>(); // floor = index + 1
	}

	static class CRec {
		int post, floor, reply, time;
		long user;
		String content;
		boolean deleted;
	}

	CommunitySvc(StubServer s) {
		this.s = s;
		Seed.Community c = s.seed.community;
		for (Seed.Board b : c.boards) {
			boards.put(b.id, b);
			if (b.icon != null) s.files.seedImages.add("community/image/" + b.icon);
		}
		for (Seed.Post p : c.posts) {
			PostRec r = newPost(p.user, p.board, p.title, p.text, p.image);
			r.time = s.ago(p.age);
			r.likes.addAll(p.likes);
			if (p.image != null) s.files.seedImages.add("community/image/" + p.image);
		}
		for (Seed.PComment pc : c.comments) addComment(posts.get(pc.post - 1), pc.user, pc.reply, pc.content).time = s.ago(pc.age);
	}

	PostRec newPost(long user, int board, String title, String text, String image) {
		PostRec p = new PostRec();
		p.id = posts.size() + 1;
		p.user = user;
		p.board = board;
		p.title = title;
		p.text = text;
		p.image = image;
		p.time = s.now();
		posts.add(p);
		return p;
	}

	private CRec addComment(PostRec p, long user, int reply, String content) {
		CRec c = new CRec();
		c.post = p.id;
		c.floor = p.comments.size() + 1;
		c.reply = reply;
		c.user = user;
		c.content = content;
		c.time = s.now();
		p.comments.add(c);
		allComments.add(c);
		return c;
	}

	private PostRec post(int id) {
		return id > 0 && id <= posts.size() ? posts.get(id - 1) : null;
	}

	private static int commentCount(PostRec p) {
		int n = 0;
		for (CRec c : p.comments) if (!c.deleted) n++;
		return n;
	}

	private Post proto(PostRec p, long viewer) {
		Post.Part.Builder part = Post.Part.newBuilder();
		if (p.text != null && !p.text.isEmpty()) part.setText(p.text);
		if (p.image != null && !p.image.isEmpty()) part.setImageName(p.image);
		int comments = commentCount(p);
		return Post.newBuilder().setPostId(p.id).setPostTitle(p.title).addPostPart(part).setBoardId(p.board).setCreateUserId(p.user)
				.setCreateTime(p.time).setIsHot(p.likes.size() + comments >= HOT).setIsLike(p.likes.contains(viewer))
				.setState(p.deleted ? Post.State.DELETE : Post.State.NORMAL).setCommentCount(comments).setLikeCount(p.likes.size()).build();
	}

	/** The board and every board under it. */
	private Set<Integer> subtree(int boardId) {
		Set<Integer> ids = new LinkedHashSet<Integer>();
		ids.add(boardId);
		for (boolean grew = true; grew; ) {
			grew = false;
			for (Seed.Board b : boards.values()) {
				if (ids.contains(b.parent) && ids.add(b.id)) grew = true;
			}
		}
		return ids;
	}

	/** [total, new] posts under the board; new ones are newer than the last-seen post of their own board. */
	private int[] counts(int boardId, Collection<Integer> latest) {
		Map<Integer, Integer> seen = new LinkedHashMap<Integer, Integer>(); // board -> last-seen post id
		for (int id : latest) {
			PostRec p = post(id);
			if (p != null && (!seen.containsKey(p.board) || seen.get(p.board) < id)) seen.put(p.board, id);
		}
		Set<Integer> sub = subtree(boardId);
		int total = 0, fresh = 0;
		for (PostRec p : posts) {
			if (p.deleted || !sub.contains(p.board)) continue;
			total++;
			if (seen.containsKey(p.board) && p.id > seen.get(p.board)) fresh++;
		}
		return new int[]{total, fresh};
	}

	Message getCommunity(StubServer.Ctx c, GetCommunityRequest r) {
		int fresh = 0;
		for (Seed.Board b : boards.values()) {
			if (b.parent == 0) fresh += counts(b.id, r.getBoardLatestPostIdList())[1];
		}
		String name = s.seed.community.name;
		return GetCommunityResponse.newBuilder().setCommunityName(name == null ? "" : name).setPostNewCount(fresh).build();
	}

	Message getBoardList(StubServer.Ctx c, GetBoardListRequest r) {
		GetBoardListResponse.Builder b = GetBoardListResponse.newBuilder();
		for (Seed.Board x : boards.values()) {
			int[] n = counts(x.id, r.getBoardLatestPostIdList());
			Board.Builder bb = Board.newBuilder().setBoardId(x.id).setBoardName(x.name).setBoardIcon(x.icon == null ? "" : x.icon)
					.setBoardDesc(x.desc == null ? "" : x.desc).setIsLeafBoard(x.leaf).setIsHot(x.hot)
					.setPostTotalCount(n[0]).setPostNewCount(n[1]);
			if (x.parent > 0) bb.setParentBoardId(x.parent);
			b.addBoard(bb);
		}
		return b.build();
	}

	private static int cursor(ByteString b) {
		try {
			return b == null || b.isEmpty() ? 0 : Integer.parseInt(b.toStringUtf8());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static ByteString cursor(int v) {
		return ByteString.copyFromUtf8(String.valueOf(v));
	}

	/** Newest first: below the cursor's post id. Hottest: by likes and comments, the cursor an offset. */
	Message getPostList(StubServer.Ctx c, GetPostListRequest r) {
		Set<Integer> sub = subtree(r.getBoardId());
		List<PostRec> l = new ArrayList<PostRec>();
		for (PostRec p : posts) if (!p.deleted && sub.contains(p.board)) l.add(p);
		Collections.reverse(l);
		int size = r.getSize() > 0 ? r.getSize() : 10, at = cursor(r.getOffsetIndex());
		GetPostListResponse.Builder b = GetPostListResponse.newBuilder();
		if (r.getListType() == GetPostListRequest.ListType.TOP_HOT) {
			Collections.sort(l, (x, y) -> Integer.compare(y.likes.size() + commentCount(y), x.likes.size() + commentCount(x)));
			int to = Math.min(l.size(), Math.min(at, l.size()) + size);
			for (PostRec p : l.subList(Math.min(at, l.size()), to)) b.addPost(proto(p, c.userId));
			return b.setHasMore(to < l.size()).setOffsetIndex(cursor(to)).build();
		}
		newest(l, at, size, c.userId, b::addPost, (more, next) -> b.setHasMore(more).setOffsetIndex(next));
		return b.build();
	}

	interface Paged {
		void done(boolean hasMore, ByteString next);
	}

	/** Fills a newest-first page below the post id at. */
	private void newest(List<PostRec> l, int at, int size, long viewer, java.util.function.Consumer<Post> add, Paged paged) {
		int n = 0, last = at;
		boolean more = false;
		for (PostRec p : l) {
			if (at > 0 && p.id >= at) continue;
			if (n == size) {
				more = true;
				break;
			}
			add.accept(proto(p, viewer));
			last = p.id;
			n++;
		}
		paged.done(more, cursor(last));
	}

	Message getMyPostList(StubServer.Ctx c, GetMyPostListRequest r) {
		List<PostRec> l = new ArrayList<PostRec>();
		for (PostRec p : posts) if (!p.deleted && p.user == c.userId) l.add(p);
		Collections.reverse(l);
		GetMyPostListResponse.Builder b = GetMyPostListResponse.newBuilder();
		newest(l, cursor(r.getOffsetIndex()), r.getSize() > 0 ? r.getSize() : 10, c.userId, b::addPost,
				(more, next) -> b.setHasMore(more).setOffsetIndex(next));
		return b.build();
	}

	Message createPost(StubServer.Ctx c, CreatePostRequest r) {
		Seed.Board board = boards.get(r.getBoardId());
		String title = r.getTitle().trim();
		String why = board == null ? "版块不存在" : !board.leaf ? "请选择具体的版块" : title.isEmpty() ? "标题不能为空"
				: r.hasImageName() && !r.getImageName().isEmpty() && !s.files.exists("community/image/", r.getImageName()) ? "图片未上传" : null;
		if (why != null) return CreatePostResponse.newBuilder().setResult(CreatePostResponse.Result.FAIL_UNKNOWN).setFailText(why).build();
		PostRec p = newPost(c.userId, board.id, title, r.getText(), r.getImageName());
		return CreatePostResponse.newBuilder().setResult(CreatePostResponse.Result.SUCC).setPostId(p.id).build();
	}

	Message deletePost(StubServer.Ctx c, DeletePostRequest r) {
		PostRec p = post(r.getPostId());
		String why = p == null || p.deleted ? "帖子不存在" : p.user != c.userId ? "只能删除自己的帖子" : null;
		if (why != null) return DeletePostResponse.newBuilder().setResult(DeletePostResponse.Result.FAIL_UNKNOWN).setFailText(why).build();
		p.deleted = true;
		return DeletePostResponse.newBuilder().setResult(DeletePostResponse.Result.SUCC).build();
	}

	Message likePost(StubServer.Ctx c, LikePostRequest r) {
		PostRec p = post(r.getPostId());
		String why = p == null || p.deleted ? "帖子不存在" : r.getIsLike() && p.likes.contains(c.userId) ? "你已经赞过了" : null;
		if (why != null) return LikePostResponse.newBuilder().setResult(LikePostResponse.Result.FAIL_UNKNOWN).setFailText(why).build();
		if (r.getIsLike()) p.likes.add(c.userId);
		else p.likes.remove(c.userId);
		return LikePostResponse.newBuilder().setResult(LikePostResponse.Result.SUCC).build();
	}

	private static Comment proto(CRec x) {
		Comment.Builder b = Comment.newBuilder().setPostId(x.post).setCommentId(x.floor).setContent(x.content)
				.setCreateUserId(x.user).setCreateTime(x.time);
		if (x.reply > 0) b.setReplyCommentId(x.reply);
		return b.build();
	}

	/** Oldest first after the cursor's floor; the cursor always points after the last floor sent. */
	Message getCommentList(StubServer.Ctx c, GetCommentListRequest r) {
		PostRec p = post(r.getPostId());
		int at = cursor(r.getOffsetIndex()), size = r.getSize() > 0 ? r.getSize() : 10, last = at, n = 0;
		boolean more = false;
		GetCommentListResponse.Builder b = GetCommentListResponse.newBuilder();
		for (CRec x : p == null ? new ArrayList<CRec>() : p.comments) {
			if (x.deleted || x.floor <= at) continue;
			if (n == size) {
				more = true;
				break;
			}
			b.addComment(proto(x));
			last = x.floor;
			n++;
		}
		return b.setHasMore(more).setOffsetIndex(cursor(last)).build();
	}

	Message createComment(StubServer.Ctx c, CreateCommentRequest r) {
		PostRec p = post(r.getPostId());
		String content = r.getContent().trim();
		int reply = r.getReplyCommentId();
		String why = p == null || p.deleted ? "帖子不存在" : content.isEmpty() ? "评论内容不能为空"
				: reply < 0 || reply > p.comments.size() ? "回复的评论不存在" : null;
		if (why != null) return CreateCommentResponse.newBuilder().setResult(CreateCommentResponse.Result.FAIL_UNKNOWN).setFailText(why).build();
		CRec x = addComment(p, c.userId, reply, content);
		return CreateCommentResponse.newBuilder().setResult(CreateCommentResponse.Result.SUCC).setCommentId(x.floor).build();
	}

	Message deleteComment(StubServer.Ctx c, DeleteCommentRequest r) {
		PostRec p = post(r.getPostId());
		CRec x = p != null && r.getCommentId() > 0 && r.getCommentId() <= p.comments.size() ? p.comments.get(r.getCommentId() - 1) : null;
		String why = x == null || x.deleted ? "评论不存在" : x.user != c.userId ? "只能删除自己的评论" : null;
		if (why != null) return DeleteCommentResponse.newBuilder().setResult(DeleteCommentResponse.Result.FAIL_UNKNOWN).setFailText(why).build();
		x.deleted = true;
		return DeleteCommentResponse.newBuilder().setResult(DeleteCommentResponse.Result.SUCC).build();
	}

	/** The user's comments newest first, with their posts; the cursor counts comments already sent. */
	Message getMyCommentList(StubServer.Ctx c, GetMyCommentListRequest r) {
		List<CRec> l = new ArrayList<CRec>();
		for (CRec x : allComments) if (!x.deleted && x.user == c.userId) l.add(x);
		Collections.reverse(l);
		int at = Math.min(cursor(r.getOffsetIndex()), l.size()), to = Math.min(l.size(), at + (r.getSize() > 0 ? r.getSize() : 10));
		GetMyCommentListResponse.Builder b = GetMyCommentListResponse.newBuilder();
		Set<Integer> refs = new LinkedHashSet<Integer>();
		for (CRec x : l.subList(at, to)) {
			b.addComment(proto(x));
			if (refs.add(x.post)) b.addRefPost(proto(post(x.post), c.userId));
		}
		return b.setHasMore(to < l.size()).setOffsetIndex(cursor(to)).build();
	}
}
