/*
 * Checks cascading deletes and the identity of loaded rows in the models. Helpers save a model and
 * return it, so setups nest: a saved Content is then pointed at by a Comment, Picture, Call or
 * Section. deleteAll is checked on a user, which must take its talk, soul and posts, and on a
 * group, which must take contents, memberships and config but no user. It is also checked on a
 * talk given no context, which must throw and leave every row. The last test checks that two loads
 * of one row give the same object.
 */
package com.telmelio.lien.Model;

import android.content.Context;
import android.graphics.Bitmap;

import com.activeandroid.Model;
import com.activeandroid.query.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A 4 by 4 bitmap that picture helpers write to files.
     */
    private final Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

    /**
     * Generic so callers keep the concrete type after saving.
     */
    private static <T extends Model> T saved(T model) {
        model.save();
        return model;
    }

    private static Talk talk(User user) {
        Talk talk = new Talk();
        talk.user = user;
        return saved(talk);
    }

    private static Content content(Talk talk, User user) {
        Content content = new Content();
        content.talk = talk;
        content.user = user;
        return saved(content);
    }

    private static GroupContent content(Group group, User user) {
        GroupContent content = new GroupContent();
        content.group = group;
        content.user = user;
        return saved(content);
    }

    /**
     * The image file is written before the row is saved, so the saved uri names an existing file.
     */
    private Picture picture(Content content) {
        Picture picture = new Picture();
        picture.content = content;
        assertTrue(picture.saveImage(context, image));
        return saved(picture);
    }

    private static TimeLineComment postComment(TimeLine post, User user) {
        TimeLineComment comment = new TimeLineComment();
        comment.time_line = post;
        comment.user = user;
        return saved(comment);
    }

    /**
     * True when some row of the type has the column equal to the owner's id; column is a table
     * column name such as user or _group.
     */
    private static boolean any(Class<? extends Model> type, String column, Model owner) {
        return new Select().from(type).where(column + " = ?", owner.getId()).exists();
    }

    @Test
    public void deletingUserRemovesTalkSoulAndPostsButNotOthersRows() {
        // The own user exists before the friend, as a second user the delete must leave alone.
        User own = User.getCurrentUser();
        User friend = saved(new User("ゆき", User.ROLE_TYPE_OTHER));
        Talk talk = talk(friend);
        Comment comment = new Comment("やあ");
        comment.content = content(talk, friend);
        saved(comment);
        File pictureFile = new File(context.getFilesDir(), picture(content(talk, own)).uri);
        saved(new Call(content(talk, friend), "5:00"));
        // The section content's author is the talk's section user.
        saved(new Section(content(talk, talk.section()), new Date()));
        Soul soul = new Soul();
        soul.user = friend;
        saved(soul);
        Interaction interaction = new Interaction();
        interaction.soul = soul;
        saved(interaction);
        Spontaneous spontaneous = new Spontaneous();
        spontaneous.soul = soul;
        saved(spontaneous);
        // Two posts: the friend's, commented by own, and own's, commented by the friend; both
        // comments must go and only own's post stays.
        TimeLine friendPost = new TimeLine();
        friendPost.user = friend;
        postComment(saved(friendPost), own);
        TimeLine ownPost = new TimeLine();
        ownPost.user = own;
        postComment(saved(ownPost), friend);
        assertTrue(pictureFile.exists());

        friend.deleteAll(context);

        assertFalse(new Select().from(User.class).where("Id = ?", friend.getId()).exists());
        assertFalse(any(Talk.class, "user", friend));
        for (Class<? extends Model> type : new Class[] { Content.class, Comment.class, Picture.class,
                Call.class, Section.class, Soul.class, Interaction.class, Spontaneous.class, TimeLineComment.class }) {
            // The type's name is the failure message, so a failure names the table left non-empty.
            assertFalse(type.getSimpleName(), new Select().from(type).exists());
        }
        assertFalse(pictureFile.exists());
        assertFalse(any(TimeLine.class, "user", friend));
        // The own user, its talk and post, and the shared section user stay.
        assertSame(own, User.getCurrentUser());
        assertTrue(any(Talk.class, "user", own));
        assertEquals(1, TimeLine.findAll().size());
        assertTrue(User.existsByRole(User.ROLE_TYPE_SECTION));
    }

    @Test
    public void deletingGroupRemovesContentsMembershipsAndConfigButKeepsUsers() {
        User own = User.getCurrentUser();
        User friend = saved(new User("ゆき", User.ROLE_TYPE_OTHER));
        Group group = saved(new Group("仲間"));
        Group other = saved(new Group("別"));
        saved(new GroupUser(group, friend));
        saved(new GroupUser(other, friend));
        // Called only so the group has a config for the delete to remove; the result is not kept.
        group.groupTalkConfig();
        GroupComment comment = new GroupComment("こんにちは");
        comment.groupContent = content(group, friend);
        saved(comment);
        GroupPicture picture = new GroupPicture();
        picture.groupContent = content(group, own);
        assertTrue(picture.saveImage(context, image));
        saved(picture);
        // The section content's author is the group's section user.
        saved(new GroupSection(content(group, group.section()), new Date()));

        group.deleteAll(context);

        assertFalse(new Select().from(Group.class).where("Id = ?", group.getId()).exists());
        for (Class<? extends Model> type : new Class[] { GroupContent.class, GroupComment.class,
                GroupPicture.class, GroupSection.class, GroupTalkConfig.class }) {
            assertFalse(type.getSimpleName(), new Select().from(type).exists());
        }
        assertFalse(new File(context.getFilesDir(), picture.uri).exists());
        assertFalse(any(GroupUser.class, "_group", group));
        // Three users remain: own, the friend and the group's section user.
        assertEquals(3, User.findAll().size());
        // other still has the friend as its one member.
        assertEquals(1, other.member().size());
    }

    @Test
    public void failureInsideDeleteAllLeavesEverything() {
        User friend = saved(new User("ゆき", User.ROLE_TYPE_OTHER));
        Talk talk = talk(friend);
        Content first = content(talk, friend);
        Comment comment = new Comment("消えない");
        comment.content = first;
        saved(comment);
        // This picture's content comes second, after the content holding the comment.
        picture(content(talk, friend));

        try {
            // Without a context the picture's file check throws after the comment was deleted.
            talk.deleteAll(null);
            fail("deleteAll(null) of a picture should throw");
        } catch (RuntimeException expected) {
        }

        // Every row is still there, including the comment deleted before the throw, so the work
        // done before the failure was undone.
        assertTrue(new Select().from(Talk.class).where("Id = ?", talk.getId()).exists());
        assertEquals(2, new Select().from(Content.class).where("talk = ?", talk.getId()).execute().size());
        Comment kept = new Select().from(Comment.class).where("content = ?", first.getId()).executeSingle();
        assertEquals("消えない", kept.body);
        assertTrue(new Select().from(Picture.class).exists());
    }

    @Test
    public void rowLoadedTwiceIsOneObject() {
        Talk talk = talk(saved(new User("ゆき", User.ROLE_TYPE_OTHER)));
        Content content = content(talk, talk.user);

        // A screen's talk keeps its config; another screen saves the config through its own load.
        Talk screen = Talk.findByUserForeignKey(talk.user);
        TalkConfig config = Model.load(TalkConfig.class, screen.talkConfig().getId());
        // Model.load hands back the same object the screen's talk holds, so the save is seen
        // through the screen without reloading.
        assertSame(screen.talkConfig(), config);
        config.bot_enable = true;
        config.save();
        assertTrue(screen.talkConfig().bot_enable);

        // The lookup by user returned the talk saved above itself, not a copy.
        assertSame(talk, screen);
        assertSame(content, talk.contents().get(0));
        assertSame(talk.user, talk.contents().get(0).user);
    }
}
