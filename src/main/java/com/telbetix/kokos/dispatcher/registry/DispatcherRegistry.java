package com.telbetix.kokos.dispatcher.registry;

import com.telbetix.kokos.sdk.model.Registry;

//Define DispatcherRegistry class extending Registry
public class DispatcherRegistry extends Registry {

	//Define the Dispatcher handler and Service List
	public static final String HANDLER = "kokos-dispatcher";
	/**
	 * Every service here is routed to the kokos-dispatcher handler; an empty alias means no alias
	 * entry is registered.
	 */
	public enum ServiceList {
		PING("PING", ""),
		KS_196_01A("KS_196_01A", ""),
		KS_196_01B("KS_196_01B", ""),
		MU_265_01A("MU_265_01A", ""),
		MU_265_01B("MU_265_01B", "");
		
		private String name;
		private String alias;

		public String getName() {
			return name;
		}

		public String getAlias() {
			return alias;
		}

		ServiceList(String name, String alias) {
			this.name = name;
			this.alias = alias;
		}
	}
	public DispatcherRegistry() {
		//Register the dispatcher handler in the superclass handlers map
		super.getHandlers().put(HANDLER, null);
		//Cycle through the Dispatcher Service List
		for(ServiceList serviceDef : ServiceList.values())
		{
			//Add the serviceDef name to the services map with the handler
			super.getServices().put(serviceDef.getName(), HANDLER);
			// Blank aliases are skipped so no empty-string key enters the aliases map.
			if (serviceDef.getAlias() != null && !serviceDef.getAlias().isBlank()) {
				super.getAliases().put(serviceDef.getAlias(), serviceDef.getName());
			}
			
			// Repeats the put above with the same key and value, so the map is unchanged.
			super.getServices().put(serviceDef.getName(), HANDLER);
		}
	}

}
