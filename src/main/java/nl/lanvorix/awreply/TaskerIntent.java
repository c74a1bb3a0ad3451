package nl.lanvorix.awreply;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.PatternMatcher;

import java.util.UUID;

/**
 * Asks Tasker to run a task through its broadcast interface: the task's name, then each action's
 * code with its arguments in order. The intent's "id:" data is unique to it and Tasker's completion
 * broadcast echoes it, so that getCompletionFilter matches this intent's completion alone.
 */
public class TaskerIntent extends Intent {
    private static final String ACTION_TASK = "net.dinglisch.android.tasker.ACTION_TASK";
    private static final String ACTION_TASK_COMPLETE = "net.dinglisch.android.tasker.ACTION_TASK_COMPLETE";
    private static final String ID_SCHEME = "id";

    private int actionCount = 0;
    private int argCount = 0;
    private Bundle action;

    public TaskerIntent(String taskName) {
        super(ACTION_TASK);
        setData(Uri.fromParts(ID_SCHEME, UUID.randomUUID().toString(), null));
        putExtra("version_number", "1.1");
        putExtra("task_name", taskName);
    }

    public TaskerIntent addAction(int code) {
        action = new Bundle();
        action.putInt("action", code);
        argCount = 0;
        // the extras hold this bundle itself, so the arguments added next land in it
        putExtra("action" + (++actionCount), action);
        return this;
    }

    public TaskerIntent addArg(String arg) {
        action.putString(nextArgKey(), arg);
        return this;
    }

    public TaskerIntent addArg(boolean arg) {
        action.putBoolean(nextArgKey(), arg);
        return this;
    }

    private String nextArgKey() {
        return "arg:" + (++argCount);
    }

    public IntentFilter getCompletionFilter() {
        IntentFilter filter = new IntentFilter(ACTION_TASK_COMPLETE);
        filter.addDataScheme(ID_SCHEME);
        filter.addDataSchemeSpecificPart(getData().getSchemeSpecificPart(), PatternMatcher.PATTERN_LITERAL);
        return filter;
    }
}
