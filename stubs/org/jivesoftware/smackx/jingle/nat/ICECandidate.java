// Part of the replacement for the unserved Smack Jingle fork, written on Smack 3.2.1.
package org.jivesoftware.smackx.jingle.nat;

import org.jivesoftware.smack.util.StringUtils;

/**
 * An ICE candidate (XEP-0176 candidate element) with the ufrag and pwd of its transport.
 */
public class ICECandidate extends TransportCandidate {

    public enum Type {
        host, srflx, prflx, relay
    }

    private String id = StringUtils.randomString(10);
    private String username;
    private String password;
    private String foundationId;
    private int component = 1;
    private Protocol proto = Protocol.UDP;
    private int priority;
    private int network;
    private Type type;
    private String relativeAddr;
    private int relativePort;
    private int generation;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFoundationId() {
        return foundationId;
    }

    public void setFoundationId(String foundationId) {
        this.foundationId = foundationId;
    }

    public int getComponent() {
        return component;
    }

    public void setComponent(int component) {
        this.component = component;
    }

    public Protocol getProto() {
        return proto;
    }

    public void setProto(Protocol proto) {
        this.proto = proto;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getNetwork() {
        return network;
    }

    public void setNetwork(int network) {
        this.network = network;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getRelativeAddr() {
        return relativeAddr;
    }

    public void setRelativeAddr(String relativeAddr) {
        this.relativeAddr = relativeAddr;
    }

    public int getRelativePort() {
        return relativePort;
    }

    public void setRelativePort(int relativePort) {
        this.relativePort = relativePort;
    }

    public int getGeneration() {
        return generation;
    }

    public void setGeneration(int generation) {
        this.generation = generation;
    }

    @Override
    public String toString() {
        return foundationId + " " + component + " " + proto + " " + priority + " " + super.toString() + " " + type;
    }
}
