package oracle.apmaas.agent.runtime.handler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.utility.StringUtil;

/**
 * Writes and reads propagation contexts, the text that carries a {@link PropagationInfo} to the
 * next tier: the hex form of a record of version byte, flags byte, serverId, globalStartId,
 * requestTypeId, tenantId (current version only), callerId, calleeId, global seed, local seed,
 * dyeConfig and operationInvocationHandle. The V1 form is still written for receivers of the
 * older version.
 */
public final class PropagationContextProcessor {
    /**
     * Every record starts with the version byte. A reader refuses any version but its own, so V1
     * and V2 texts each need their matching method.
     */
    static final byte VERSION_1 = 1;
    static final byte VERSION_2 = 2;

    private static final Logger s_logger = Trace.getLogger(Trace.FunctionalArea.HANDLER);

    private PropagationContextProcessor() {
    }

    public static String serializePropagationContext(PropagationInfo pInfo) {
        return serialize(pInfo, VERSION_2);
    }

    public static String serializePropagationContextV1(PropagationInfo pInfo) {
        return serialize(pInfo, VERSION_1);
    }

    /**
     * @return the propagation info, or null when the text is not a current propagation context
     */
    public static PropagationInfo deserializePropagationContext(String propagationStr) {
        return deserialize(propagationStr, VERSION_2);
    }

    /**
     * @return the propagation info, or null when the text is not a V1 propagation context
     */
    public static PropagationInfo deserializePropagationContextV1(String propagationStr) {
        return deserialize(propagationStr, VERSION_1);
    }

    /** Gives the propagation info a fresh local seed for the call it is sent with. */
    public static void setInstanceLocalSeedValue(PropagationInfo pInfo) {
        // Any long may come out, including zero and negative values.
        pInfo.instanceLocalSeedValue = ThreadLocalRandom.current().nextLong();
    }

    /** Writes a presence byte and, for a key that is there, its value. */
    public static void writeKey(DataOutputStream dos, ObjectId key) throws IOException {
        // An absent key takes one byte (false). A present key takes nine: the boolean, then an
        // 8-byte big-endian long.
        dos.writeBoolean(key != null);
        if (key != null) {
            dos.writeLong(key.value);
        }
    }

    private static ObjectId readKey(DataInputStream dis) throws IOException {
        return dis.readBoolean() ? new ObjectId(dis.readLong()) : null;
    }

    private static String serialize(PropagationInfo pInfo, byte version) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // The field order must match deserialize exactly, since fields carry no tags. With all
            // four keys present and empty texts, a V2 record is 1+1+9+8+9+2+9+9+8+8+2+8 = 74
            // bytes; the V1 record drops the 2-byte tenant and is 72.
            dos.writeByte(version);
            dos.writeByte(pInfo.flags);
            writeKey(dos, pInfo.serverId);
            dos.writeLong(pInfo.globalStartId);
            writeKey(dos, pInfo.requestTypeId);
            if (version >= VERSION_2) {
                // A null tenant or dyeConfig is written as "", so it reads back as "" and not
                // null. writeUTF refuses text over 65535 encoded bytes with an IOException, which
                // surfaces here as IllegalStateException.
                dos.writeUTF(pInfo.tenantId == null ? "" : pInfo.tenantId);
            }
            writeKey(dos, pInfo.callerId);
            writeKey(dos, pInfo.calleeId);
            dos.writeLong(pInfo.instanceGlobalSeedValue);
            dos.writeLong(pInfo.instanceLocalSeedValue);
            dos.writeUTF(pInfo.dyeConfig == null ? "" : pInfo.dyeConfig);
            dos.writeLong(pInfo.operationInvocationHandle);
        } catch (IOException e) {
            // a byte array stream does not fail
            throw new IllegalStateException(e);
        }
        // Each byte becomes two hex characters, so the 74-byte record is 148 characters long.
        return StringUtil.toHexString(baos.toByteArray());
    }

    private static PropagationInfo deserialize(String propagationStr, byte version) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
                    StringUtil.fromHexString(propagationStr)));
            // An empty byte array makes readByte throw EOFException, and the catch below turns
            // that into null.
            if (dis.readByte() != version) {
                s_logger.warning("Propagation context is not of version " + version + ": " + propagationStr);
                return null;
            }
            PropagationInfo pInfo = new PropagationInfo();
            pInfo.flags = dis.readByte();
            pInfo.serverId = readKey(dis);
            pInfo.globalStartId = dis.readLong();
            pInfo.requestTypeId = readKey(dis);
            // A V1 record carries no tenant, so tenantId stays as the new PropagationInfo has it.
            if (version >= VERSION_2) {
                pInfo.tenantId = dis.readUTF();
            }
            pInfo.callerId = readKey(dis);
            pInfo.calleeId = readKey(dis);
            pInfo.instanceGlobalSeedValue = dis.readLong();
            pInfo.instanceLocalSeedValue = dis.readLong();
            pInfo.dyeConfig = dis.readUTF();
            pInfo.operationInvocationHandle = dis.readLong();
            // Leftover bytes mean a layout this reader does not know. The record is refused rather
            // than read in part.
            if (dis.available() > 0) {
                throw new IOException("Unexpected bytes after the record");
            }
            return pInfo;
        } catch (IOException | RuntimeException e) {
            s_logger.warning("Cannot read propagation context " + propagationStr + ": " + e);
            return null;
        }
    }
}
