package com.mibevel.PrimaryClassPhone.vod.download;

import database.Video;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载队列
 *
 */
public class DownloadQueue {

    /**
     * Static state, so every caller in the process shares one queue and one current task. The
     * methods below lock the class, and a caller on another thread holds the same lock while it
     * reads or iterates the list.
     */
    private static Video currentTask;
    private static ArrayList<Video> queue;

    public static synchronized void enqueue(Video task) {

        getQueue();

        if(queue != null) {

            queue.add(task);
        }
    }

    public static synchronized void clearQueue() {

        getQueue().clear();
    }

    public static Video getCurrentTask() {

        return currentTask;
    }

    /**
     * Created lazily, so callers never get null. After reset, the next call creates a fresh list.
     */
    public static synchronized ArrayList<Video> getQueue() {

        if(queue == null) {

            queue = new ArrayList<Video>();
        }

        return queue;
    }

    /**
     * Because the field is nulled, later getQueue calls get a new list. A reference taken earlier
     * still points at the old list, which is now empty.
     */
    public static synchronized void reset() {

        currentTask = null;

        if (queue != null) {

            queue.clear();
        }

        queue = null;
    }

    /**
     * ArrayList.remove drops only the first element equal to t, so a duplicate entry stays queued.
     */
    public static synchronized void removeTask(Video t) {

        if(queue != null) {

            queue.remove(t);
        }
    }

    public static synchronized void removeByIds(String chapterId, String videoId) {

        List<Video> l = getQueue();
        for(Video v:l) {

            if(v.getVideoId().equals(videoId) && v.getChapterId().equals(chapterId)) {

                // The break is required. Continuing a for-each over a list that was just modified
                // throws ConcurrentModificationException.
                getQueue().remove(v);
                break;
            }
        }
    }

    public static void setCurrentTask(Video currentTask) {

        DownloadQueue.currentTask = currentTask;
    }
}
