package com.cydevia.alm.builder.spi;

import com.cydevia.alm.builder.ISourceRepository;
import com.cydevia.platform.service.repository.IRepositoryInfo;

public interface ISourceRepositoryCreator {

	/**
	 * @return true if this creator is able to create given repository instance.
	 */
	boolean isMyRepository(IRepositoryInfo arepo);

	/**
	 * Called for repositories this creator accepted via isMyRepository.
	 */
	ISourceRepository createSourceRepository(IRepositoryInfo arepo);

}
