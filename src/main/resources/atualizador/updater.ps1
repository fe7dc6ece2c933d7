# Atualizador do DevBVBS (Tomcat instalado como serviço do Windows).
# Substitui o WAR publicado pelo novo ROOT.war colocado nesta pasta (catalina.base\atualizador)
# e reinicia o serviço do Tomcat.
param(
    [string]$Servico = "Tomcat9"
)
$ErrorActionPreference = "Stop"

$pasta = Split-Path -Parent $MyInvocation.MyCommand.Path
$base = Split-Path -Parent $pasta
$novoWar = Join-Path $pasta "ROOT.war"
$webapps = Join-Path $base "webapps"

if (-not (Test-Path $novoWar)) {
    throw "Novo WAR não encontrado: $novoWar"
}

Write-Host "Parando o serviço $Servico..."
Stop-Service -Name $Servico

Remove-Item -Recurse -Force (Join-Path $webapps "ROOT") -ErrorAction SilentlyContinue
Copy-Item $novoWar (Join-Path $webapps "ROOT.war") -Force

Write-Host "Iniciando o serviço $Servico..."
Start-Service -Name $Servico
Write-Host "Atualização concluída."
