package com.brarodor.acc;

// placeholder until the AudioService branch lands
public class AudioService extends android.app.Service { public enum State { Preparing, Playing, Paused, Stopped } public android.os.IBinder onBind(android.content.Intent i) { return null; } }
