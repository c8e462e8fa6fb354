package com.lorvelin.cat110;

interface IAppUpgradeService {
}
