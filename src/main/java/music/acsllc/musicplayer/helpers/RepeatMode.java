package music.acsllc.musicplayer.helpers;

/**
 * Play order shown by the queue screen. The declaration order is the cycle order of
 * MusicService.cycleLoopMode and the index into QueueFragment.repeatIcons; MAX only bounds it.
 */
public enum RepeatMode {
    LOOP_ALL,
    SHUFFLE_ALL,
    LOOP_NONE,
    LOOP_ONE,
    MAX
}
