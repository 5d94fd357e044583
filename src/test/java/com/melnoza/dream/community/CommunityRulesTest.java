/*
 * Calls the community endpoints directly, with no screen, through a helper that prefixes AppApi/
 * to the path. Each test logs in a fresh user and reads Status and Msg from the replies. The first
 * covers area membership and the once-a-day sign-in; the second covers posting, paging, comments
 * and deleting.
 */
package com.melnoza.dream.community;

import static org.junit.Assert.*;

import com.melnoza.dream.Backend;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.util.HttpTool;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The community's rules on the server: membership, once-a-day sign-in, posts, comments on posts, deleting. */
public class CommunityRulesTest extends CommunityCase {

	private static JSONObject call(String path, String... keyValues) throws Exception {
		return post("AppApi/" + path, params(keyValues));
	}

	private static void assertFails(String msg, JSONObject reply) throws Exception {
		// A null msg checks only the failure status, for replies whose message is not fixed here.
		assertEquals("n", reply.getString("Status"));
		if (msg != null) {
			assertEquals(msg, reply.getString("Msg"));
		}
	}

	@Test
	public void membershipAndDailySignIn() throws Exception {
		UserEntity u = loginNewUser();
		String id = u.getID() + "";
		JSONObject guest = call("Say/AreaUsers", "areaId", "1").getJSONObject("Data");
		// Without a userId the reply says not joined (0) with sign-in -1.
		assertEquals(0, guest.getInt("IsJiaRu"));
		assertEquals(-1, guest.getInt("IsQianDao"));
		assertFails("请先加入社区", call("Say/Attendance", "userId", id, "areaId", "1"));
		// Area 999 does not exist, so joining it fails.
		assertFails(null, call("Say/AppendArea", "userId", id, "areaId", "999"));

		// the sign-in is once a day in each area
		int points = Backend.points(u);
		call("Say/AppendArea", "userId", id, "areaId", "1");
		call("Say/Attendance", "userId", id, "areaId", "1");
		call("Say/AppendArea", "userId", id, "areaId", "3");
		assertEquals("y", call("Say/Attendance", "userId", id, "areaId", "3").getString("Status"));
		// Two sign-ins, in areas 1 and 3, add 10 points, 5 each.
		assertEquals(points + 10, Backend.points(u));

		// quitting hides the sign-in; joining again does not allow a second one that day
		call("Say/AppendArea", "userId", id, "areaId", "1");
		// The repeated AppendArea leaves area 1, so IsQianDao reads -1 as for a guest; after
		// rejoining it reads 1, today's sign-in kept.
		assertEquals(-1, call("Say/AreaUsers", "userId", id, "areaId", "1").getJSONObject("Data").getInt("IsQianDao"));
		call("Say/AppendArea", "userId", id, "areaId", "1");
		assertEquals(1, call("Say/AreaUsers", "userId", id, "areaId", "1").getJSONObject("Data").getInt("IsQianDao"));
		assertFails("今天已签到", call("Say/Attendance", "userId", id, "areaId", "1"));
	}

	@Test
	public void postsCommentsAndDeleting() throws Exception {
		UserEntity u = loginNewUser();
		String id = u.getID() + "";
		assertFails("发表内容不能为空", call("Say/SaveSay", "userId", id, "areaId", "2", "content", ""));
		assertFails(null, call("Say/SaveSay", "userId", "0", "areaId", "2", "content", "x"));
		File f = jpeg("ten.jpg", 0x123456);
		Map<String, String> fields = params("userId", id, "areaId", "2", "content", "ten");
		// Ten copies of one file exceed the nine-picture limit; like the refused posts before it,
		// it leaves the user with none.
		assertFails("最多只能上传9张图片", new JSONObject(HttpTool.postHttp("AppApi/Say/SaveSay", fields, new ArrayList<File>(Collections.nCopies(10, f)), "files")));
		assertEquals(0, posts("userId", id).length());

		// DaySayCount counts today's posts in area 2; first and third go there and second to area
		// 1, hence the rise of 2.
		int today = call("Say/AreaUsers", "areaId", "2").getJSONObject("Data").getInt("DaySayCount");
		int first = newPost(u, 2, "first");
		int second = newPost(u, 1, "second");
		int third = newPost(u, 2, "third", f);
		assertEquals(today + 2, call("Say/AreaUsers", "areaId", "2").getJSONObject("Data").getInt("DaySayCount"));
		// Pages of two, newest first: page 1 holds third then second, page 2 holds first, and 3
		// posts make PageTotal 2.
		JSONObject page1 = call("Say/SelectSayData", "userId", id, "pageIndex", "1", "pageSize", "2");
		assertEquals(2, page1.getInt("PageTotal"));
		assertEquals(third, page1.getJSONArray("Data").getJSONObject(0).getInt("SayId"));
		assertEquals(second, page1.getJSONArray("Data").getJSONObject(1).getInt("SayId"));
		assertEquals(first, call("Say/SelectSayData", "userId", id, "pageIndex", "2", "pageSize", "2").getJSONArray("Data").getJSONObject(0).getInt("SayId"));
		// Without areaId the listing spans all areas, so second shows there but not under area 2.
		assertNotNull(findPost(posts(), second));
		assertNull(findPost(posts("areaId", "2"), second));

		// Commenting on a missing post or with an unknown repId fails.
		assertFails(null, call("AppComment/CommentAction", "UserId", id, "CommentId", "999999", "Types", "3", "Content", "x"));
		assertFails(null, call("AppComment/CommentAction", "UserId", id, "CommentId", first + "", "Types", "3", "Content", "x", "repId", "999999"));
		assertEquals("y", call("AppComment/CommentAction", "UserId", id, "CommentId", first + "", "Types", "3", "Content", "c").getString("Status"));
		JSONObject list = call("AppComment/GetCommentList", "classId", first + "", "Types", "3", "pageIndex", "1", "pageSize", "10");
		// Types 3 holds a post's comments; the same id under Types 1 has none.
		assertEquals(1, list.getInt("PageRows"));
		assertEquals(0, call("AppComment/GetCommentList", "classId", first + "", "Types", "1", "pageIndex", "1", "pageSize", "10").getInt("PageRows"));

		call("Say/DeleteSay", "sysId", first + "");
		// Deleting twice fails, and a deleted post takes no more comments.
		assertFails(null, call("Say/DeleteSay", "sysId", first + ""));
		assertFails(null, call("AppComment/CommentAction", "UserId", id, "CommentId", first + "", "Types", "3", "Content", "late"));
	}
}
