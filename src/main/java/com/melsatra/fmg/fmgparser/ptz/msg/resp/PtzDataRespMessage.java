/*
 * Holds no fields, so each reply subclass owns both its decoded values and the way they are read.
 */
package com.melsatra.fmg.fmgparser.ptz.msg.resp;

/**
 * A reply frame of the gimbal: unpack reads its payload, name tells the command it answers.
 */
public abstract class PtzDataRespMessage {

    public abstract void unpack(byte[] data);

    public abstract String name();
}
