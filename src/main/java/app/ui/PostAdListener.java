package app.ui;

import b.c.b.a.a.q.b_2;

import com.garsalia.deirvlonnews.Post;

/**
 * Callback for b.c.b.a.a.q.c. a() returns without acting on the status.
 */
public class PostAdListener implements b.c.b.a.a.q.c {
    public PostAdListener(Post w) {
    }

    @Override
    public void a(b_2 status) {
    }
}
