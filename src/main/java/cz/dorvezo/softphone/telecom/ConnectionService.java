package cz.dorvezo.softphone.telecom;

/**
 * The app's telecom ConnectionService: the component its phone account names (see
 * PhoneAccountServiceImpl), which the system binds to create the connections of engine calls. All the
 * work is done by the SDK class.
 */
public class ConnectionService extends cz.dorvezo.libsoftphone.telecom.ConnectionService
{
}
