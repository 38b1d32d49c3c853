/*
 * Stores 128 particle entries as parallel arrays sharing one index, with no logic of its own.
 */
package app.game;

public class ParticlePool {
    public short[] ids = new short[128];
    public byte[] kinds = new byte[128];
    public float[] timers = new float[128];
    public boolean[] visible = new boolean[128];
    public short[] frames = new short[128];
    public byte[] types = new byte[128];
    public float[] speeds = new float[128];

    public ParticlePool() {
    }
}
