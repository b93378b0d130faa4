package com.norlavik.service;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.norlavik.library.EvaluationParameters;
import com.norlavik.shared.Coordinate;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The location listeners of all clients. Location events go to every listener; a listener that
 * registers later gets the building, floor and position sent so far replayed. While evaluation
 * mode is on, the values clients send stand in for the located positions.
 */
public class LocationListeners {

    private static final Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    private final Set<Messenger> listeners = new CopyOnWriteArraySet<Messenger>();

    /** the last building entered, floor changed to and position sent, replayed to new listeners */
    private Bundle building;
    private Bundle floor;
    private Bundle position;

    private volatile EvaluationParameters evaluationParameters;

    public void register(Message msg) {
        Messenger listener = msg.getData().getParcelable("listener");
        if (listener == null || !listeners.add(listener)) {
            return;
        }
        logger.debug("location listener registered, num: " + listeners.size());
        synchronized (this) {
            if (building != null) {
                send(listener, MessageType.CLIENT_ENTERED_BUILDING.ordinal(), building);
                if (floor != null) {
                    send(listener, MessageType.CLIENT_CHANGED_FLOOR.ordinal(), floor);
                }
                if (position != null) {
                    send(listener, MessageType.CLIENT_POSITION_UPDATE.ordinal(), position);
                }
            }
        }
    }

    public void unregister(Message msg) {
        Messenger listener = msg.getData().getParcelable("listener");
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public void evaluationOn(Message msg) {
        Bundle data = msg.getData();
        data.setClassLoader(EvaluationParameters.class.getClassLoader());
        EvaluationParameters parameters = data.getParcelable("dummyParameters");
        evaluationParameters = parameters != null ? parameters : new EvaluationParameters();
        logger.debug("evaluation mode on");
    }

    public void evaluationOff(Message msg) {
        evaluationParameters = null;
    }

    public boolean isEvaluationOn() {
        return evaluationParameters != null;
    }

    /**
     * Passes a position a client sent ("coordinate", "accuracy") on as a position update, while
     * evaluation mode is on.
     */
    public void sendRandomValue(Message msg) {
        if (!isEvaluationOn()) {
            logger.debug("random value ignored, evaluation mode is off");
            return;
        }
        Bundle data = msg.getData();
        data.setClassLoader(Coordinate.class.getClassLoader());
        Bundle update = new Bundle();
        update.putSerializable("coordinate", data.getSerializable("coordinate"));
        update.putInt("accuracy", data.getInt("accuracy"));
        sendPosition(update);
    }

    /**
     * Sends a position update and keeps it for later listeners.
     */
    public synchronized void sendPosition(Bundle update) {
        position = update;
        sendToAll(MessageType.CLIENT_POSITION_UPDATE.ordinal(), update);
    }

    public synchronized void enteredBuilding(Bundle data) {
        building = data;
        floor = null;
        position = null;
        sendToAll(MessageType.CLIENT_ENTERED_BUILDING.ordinal(), data);
    }

    public synchronized void leftBuilding(Bundle data) {
        building = null;
        floor = null;
        position = null;
        sendToAll(MessageType.CLIENT_LEFT_BUILDING.ordinal(), data);
    }

    public synchronized void changedFloor(Bundle data) {
        floor = data;
        sendToAll(MessageType.CLIENT_CHANGED_FLOOR.ordinal(), data);
    }

    /**
     * Sends an event that is not replayed to later listeners.
     */
    public void sendToAll(int what, Bundle data) {
        for (Messenger listener : listeners) {
            send(listener, what, data);
        }
    }

    private void send(Messenger listener, int what, Bundle data) {
        Message msg = Message.obtain(null, what);
        msg.setData(new Bundle(data));
        try {
            listener.send(msg);
        } catch (RemoteException e) {
            logger.warn("location listener dead " + listener);
            listeners.remove(listener);
        }
    }
}
