// Stand-in for the Exchange agent app's (TouchDown's) MDM agent service com.mdm.android.aidl.MDMAgentService, which the client binds through IMDMAgentService.
package com.mdm.android.aidl;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Records what the client tells it. A registration is answered, as the agent does, by binding the
 * client's service and calling its doRegister with isResponse 1; until then commands are refused.
 * A Configure command keeps the account, answers the client's configComplete, and the account is
 * what later GetPolicies commands return; wipe forgets it.
 */
public class MDMAgentService extends Service {
    /** Every registration request and command the client sent, in order. */
    public static final List<RegisterRequest> REGISTRATIONS = Collections.synchronizedList(new ArrayList<RegisterRequest>());
    public static final List<String> COMMANDS = Collections.synchronizedList(new ArrayList<String>());

    private static volatile boolean sRegistered;
    /** The account configured, as a Configuration element, or null. */
    private static volatile String sConfiguration;

    /** Forgets the registration and the account, as a fresh install of the agent. */
    public static void reset() {
        REGISTRATIONS.clear();
        COMMANDS.clear();
        sRegistered = false;
        sConfiguration = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IMDMAgentService.Stub mBinder = new IMDMAgentService.Stub() {
        @Override
        public ServiceResponse doRegister(final RegisterRequest request) {
            REGISTRATIONS.add(request);
            sRegistered = true;
            callClient(request.clientPackageName, request.clientServiceClassName, new ClientCall() {
                @Override
                public void call(IMDMClientService client) throws RemoteException {
                    RegisterRequest answer = new RegisterRequest();
                    answer.agentPackageName = request.agentPackageName;
                    answer.agentServiceClassName = request.agentServiceClassName;
                    answer.clientPackageName = request.clientPackageName;
                    answer.clientServiceClassName = request.clientServiceClassName;
                    answer.clientName = request.clientName;
                    answer.isResponse = 1;
                    client.doRegister(answer);
                }
            });
            return new ServiceResponse(0, "Registration requested");
        }

        @Override
        public ServiceResponse doCommand(String command) {
            COMMANDS.add(command);
            if (!sRegistered) {
                return new ServiceResponse(1, "Client not registered");
            }
            Element cmd = parse(command);
            if (cmd == null) {
                return new ServiceResponse(2, "Malformed command");
            }
            String type = cmd.getAttribute("type");
            if ("getpolicies".equalsIgnoreCase(type)) {
                return new ServiceResponse(0, "<Policies>" + (sConfiguration == null ? "" : sConfiguration) + "</Policies>");
            } else if ("configure".equalsIgnoreCase(type)) {
                Element configure = (Element) cmd.getElementsByTagName("Configure").item(0);
                sConfiguration = "<Configuration userid='" + attr(configure, "userid") + "' email='" + attr(configure, "email")
                        + "' server='" + attr(configure, "server") + "' domain='" + attr(configure, "domain")
                        + "' deviceid='" + attr(configure, "deviceid") + "'/>";
                final String correlationId = configure.getAttribute("correlationid");
                String[] client = lastClient();
                if (client != null) {
                    callClient(client[0], client[1], new ClientCall() {
                        @Override
                        public void call(IMDMClientService service) throws RemoteException {
                            service.configComplete(correlationId);
                        }
                    });
                }
                return new ServiceResponse(0, "Configuring");
            } else if ("wipe".equalsIgnoreCase(type)) {
                sConfiguration = null;
            }
            return new ServiceResponse(0, "OK");
        }
    };

    private interface ClientCall {
        void call(IMDMClientService client) throws RemoteException;
    }

    /** Binds the client's service and makes the call, as the agent answers a client. */
    private void callClient(String packageName, String className, final ClientCall call) {
        if (packageName == null || className == null) {
            return;
        }
        Intent intent = new Intent().setClassName(packageName, className);
        bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    call.call(IMDMClientService.Stub.asInterface(service));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, BIND_AUTO_CREATE);
    }

    private static String[] lastClient() {
        synchronized (REGISTRATIONS) {
            if (REGISTRATIONS.isEmpty()) {
                return null;
            }
            RegisterRequest r = REGISTRATIONS.get(REGISTRATIONS.size() - 1);
            return new String[] {r.clientPackageName, r.clientServiceClassName};
        }
    }

    private static String attr(Element e, String name) {
        return e.getAttribute(name).replace("&", "&amp;").replace("'", "&apos;").replace("<", "&lt;");
    }

    private static Element parse(String xml) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            return (Element) root.getElementsByTagName("Command").item(0);
        } catch (Exception e) {
            return null;
        }
    }
}
