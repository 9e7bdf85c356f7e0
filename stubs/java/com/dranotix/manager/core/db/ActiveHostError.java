/* Stand-in for the manager's persistent class ActiveHostError (table activehosterrors: a host's current errors). */
package com.dranotix.manager.core.db;

import com.dranotix.persistence1.PersistentObject;

public class ActiveHostError extends PersistentObject
{
	/** The type value is stored in the Type column; a host's ActiveErrorState is NEUTRAL's value when it has none. */
	public enum Type
	{
		NEUTRAL(0, null),
		INSTALL(1, null),
		ACTIVATE(2, null),
		UPDATE_SECURITY_CONFIG(3, null),
		GET_INTERFACES(4, null),
		GET_AGENT_EVENTS(5, null),
		GET_AGENT_STATUS_AND_EVENTS(6, null),
		GET_LOGS(7, null),
		AGENT_SOFTWARE_UPDATE(8, null),
		DEACTIVATE(9, null),
		DETECTION_ENGINE(10, null),
		AGENT_SOFTWARE_DEPLOYMENT(11, SystemEvent.Type.AGENT_SOFTWARE_DEPLOYED),
		AGENT_SOFTWARE_UNDEPLOYMENT(12, SystemEvent.Type.AGENT_SOFTWARE_UNDEPLOYED),
		AGENT_HEARTBEAT_STATUS(13, null),
		PACKET_DRIVER_OFFLINE(14, null),
		PAYLOAD_DRIVER_OFFLINE(15, null),
		AGENT_REPORTED_ERROR(16, null),
		AGENT_OLD_VERSION_DETECTED(17, null),
		AGENT_VERSION_UPGRADE_REQUIRED(18, null),
		AGENT_UPVERSION_DETECTED(19, null),
		AGENT_VERSION_UPGRADE_RECOMMENDED_RULE_INCOMPATIBILITY(20, null),
		HOST_REBOOT_REQUIRED(21, null);

		private final int typeValue;
		private final SystemEvent.Type successEvent;

		Type(int typeValue, SystemEvent.Type successEvent)
		{
			this.typeValue = typeValue;
			this.successEvent = successEvent;
		}

		public int getTypeValue()
		{
			return typeValue;
		}

		/** The event recorded when the operation this error is about succeeds (null: none). */
		public SystemEvent.Type getSuccessEvent()
		{
			return successEvent;
		}
	}

	public ActiveHostError()
	{
		super("activehosterrors", "ActiveHostErrorID");
	}
}
